/*
 * Key describing how a GL texture is bound: the texture plus two filter and two wrap settings,
 * with ordering, equality and hash over those same values. compareTo sorts by texture target, then
 * texture handle, then each setting's GL enum in field order. equals and hashCode match fields by
 * identity, so keys over one texture with the same settings find each other in hashed collections
 * and compare as equal.
 */
package resources;

import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.GLTexture;

public class SortKey<T extends GLTexture> implements Comparable<SortKey<T>> {
    /**
     * May be null; a null texture counts as target 0 and handle 0 in compareTo and hashCode.
     */
    public T item;
    /**
     * Filter and wrap fields may be null and then read as GL enum 0 when ordering and hashing.
     */
    public TextureFilter horizontalLink;
    public TextureFilter verticalLink;
    public TextureWrap diagonalLink;
    public TextureWrap antiDiagonalLink;

    public SortKey() {
    }

    public SortKey(T item) {
        this(item, null, null, null, null);
    }

    /**
     * All five values are stored by reference through set.
     */
    public SortKey(T item, TextureFilter horizontal, TextureFilter vertical, TextureWrap diagonal, TextureWrap antiDiagonal) {
        this.item = null;
        set(item, horizontal, vertical, diagonal, antiDiagonal);
    }

    /**
     * Later fields are looked at only when all earlier ones tie. Example: two keys over textures
     * with the same glTarget but handles 3 and 5 return 3 - 5 = -2 before any setting is compared.
     */
    @Override
    public int compareTo(SortKey<T> o) {
        int layerDiff;
        int z;
        int zo;
        int id;
        int ido;
        int difference;
        if (o != this) {
            T thisItem = this.item;
            if (thisItem == null) {
                layerDiff = 0;
            } else {
                layerDiff = thisItem.glTarget;
            }
            T otherItem = o.item;
            if (otherItem == null) {
                z = 0;
            } else {
                z = otherItem.glTarget;
            }
            if (layerDiff != z) {
                return layerDiff - z;
            }
            T thisItem2 = this.item;
            if (thisItem2 == null) {
                zo = 0;
            } else {
                zo = thisItem2.getTextureObjectHandle();
            }
            T otherItem2 = o.item;
            if (otherItem2 == null) {
                id = 0;
            } else {
                id = otherItem2.getTextureObjectHandle();
            }
            if (zo != id) {
                return zo - id;
            }
            // Settings are first compared by reference; only a differing one has its GL enums
            // subtracted, and the first differing field decides.
            if (this.horizontalLink != o.horizontalLink) {
                TextureFilter thisHorizontal = this.horizontalLink;
                if (thisHorizontal == null) {
                    ido = 0;
                } else {
                    ido = thisHorizontal.getGLEnum();
                }
                TextureFilter otherHorizontal = o.horizontalLink;
                if (otherHorizontal == null) {
                    difference = 0;
                } else {
                    difference = otherHorizontal.getGLEnum();
                }
                return ido - difference;
            } else if (this.verticalLink != o.verticalLink) {
                TextureFilter thisVertical = this.verticalLink;
                int idh = thisVertical == null ? 0 : thisVertical.getGLEnum();
                TextureFilter otherVertical = o.verticalLink;
                return idh - (otherVertical != null ? otherVertical.getGLEnum() : 0);
            } else if (this.diagonalLink != o.diagonalLink) {
                TextureWrap thisDiagonal = this.diagonalLink;
                int idd = thisDiagonal == null ? 0 : thisDiagonal.getGLEnum();
                TextureWrap otherDiagonal = o.diagonalLink;
                return idd - (otherDiagonal != null ? otherDiagonal.getGLEnum() : 0);
            } else if (this.antiDiagonalLink == o.antiDiagonalLink) {
                return 0;
            } else {
                TextureWrap thisAntiDiagonal = this.antiDiagonalLink;
                int idad = thisAntiDiagonal == null ? 0 : thisAntiDiagonal.getGLEnum();
                TextureWrap otherAntiDiagonal = o.antiDiagonalLink;
                return idad - (otherAntiDiagonal != null ? otherAntiDiagonal.getGLEnum() : 0);
            }
        }
        return 0;
    }

    /**
     * Copies references only, so both keys then point at the same texture object.
     */
    public <V extends T> void copyFrom(SortKey<V> other) {
        this.item = other.item;
        this.horizontalLink = other.horizontalLink;
        this.verticalLink = other.verticalLink;
        this.diagonalLink = other.diagonalLink;
        this.antiDiagonalLink = other.antiDiagonalLink;
    }

    public void set(T item, TextureFilter horizontal, TextureFilter vertical, TextureWrap diagonal, TextureWrap antiDiagonal) {
        this.item = item;
        this.horizontalLink = horizontal;
        this.verticalLink = vertical;
        this.diagonalLink = diagonal;
        this.antiDiagonalLink = antiDiagonal;
    }

    /**
     * Equality needs the same texture object and the same four settings; the type argument isn't
     * checked, since generics are erased at run time.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortKey)) {
            return false;
        }
        SortKey<?> other = (SortKey) obj;
        if (other.item == this.item && other.horizontalLink == this.horizontalLink && other.verticalLink == this.verticalLink && other.diagonalLink == this.diagonalLink && other.antiDiagonalLink == this.antiDiagonalLink) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds target, handle and the four GL enums as a base-811 polynomial in 64 bits: each
        // field is added, then the sum is multiplied by 811 before the next one.
        long hash = (((long) (this.item == null ? 0 : this.item.glTarget)) * 811) + ((long) (this.item == null ? 0 : this.item.getTextureObjectHandle()));
        long hash22 = hash * 811;
        TextureFilter horizontal = this.horizontalLink;
        long hash23 = hash22 + ((long) (horizontal == null ? 0 : horizontal.getGLEnum()));
        long hash24 = hash23 * 811;
        TextureFilter vertical = this.verticalLink;
        long hash25 = hash24 + ((long) (vertical == null ? 0 : vertical.getGLEnum()));
        long hash26 = hash25 * 811;
        TextureWrap diagonal = this.diagonalLink;
        long hash27 = hash26 + ((long) (diagonal == null ? 0 : diagonal.getGLEnum()));
        long hash28 = hash27 * 811;
        TextureWrap antiDiagonal = this.antiDiagonalLink;
        long hash29 = hash28 + ((long) (antiDiagonal == null ? 0 : antiDiagonal.getGLEnum()));
        // XOR of the high and low 32 bits keeps the upper part of the long in the int result.
        return (int) (hash29 ^ (hash29 >> 32));
    }
}
