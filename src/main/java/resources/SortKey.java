package resources;

import graphics.TextureData.AxisLink;
import graphics.TextureData.DiagonalLink;
import graphics.TextureItem;

/**
 * Sort key ordered by item layer, then item id, then the first link that differs. A null item or
 * link counts as id 0.
 */
public class SortKey<T extends TextureItem> implements Comparable<SortKey<T>> {
    public T item;
    public AxisLink horizontalLink;
    public AxisLink verticalLink;
    public DiagonalLink diagonalLink;
    public DiagonalLink antiDiagonalLink;

    public SortKey() {
    }

    public SortKey(T item) {
        this(item, null, null, null, null);
    }

    public SortKey(T item, AxisLink horizontal, AxisLink vertical, DiagonalLink diagonal, DiagonalLink antiDiagonal) {
        this.item = null;
        set(item, horizontal, vertical, diagonal, antiDiagonal);
    }

    /**
     * Results are int subtractions, so layers and ids are assumed close enough that their
     * difference fits in an int.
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
                layerDiff = thisItem.layer;
            }
            T otherItem = o.item;
            if (otherItem == null) {
                z = 0;
            } else {
                z = otherItem.layer;
            }
            if (layerDiff != z) {
                return layerDiff - z;
            }
            T thisItem2 = this.item;
            if (thisItem2 == null) {
                zo = 0;
            } else {
                zo = thisItem2.getId();
            }
            T otherItem2 = o.item;
            if (otherItem2 == null) {
                id = 0;
            } else {
                id = otherItem2.getId();
            }
            if (zo != id) {
                return zo - id;
            }
            // Links are tested by reference, but ordered by id. Two different links with equal ids
            // compare as 0.
            if (this.horizontalLink != o.horizontalLink) {
                AxisLink thisHorizontal = this.horizontalLink;
                if (thisHorizontal == null) {
                    ido = 0;
                } else {
                    ido = thisHorizontal.getId();
                }
                AxisLink otherHorizontal = o.horizontalLink;
                if (otherHorizontal == null) {
                    difference = 0;
                } else {
                    difference = otherHorizontal.getId();
                }
                return ido - difference;
            } else if (this.verticalLink != o.verticalLink) {
                AxisLink thisVertical = this.verticalLink;
                int idh = thisVertical == null ? 0 : thisVertical.getId();
                AxisLink otherVertical = o.verticalLink;
                return idh - (otherVertical != null ? otherVertical.getId() : 0);
            } else if (this.diagonalLink != o.diagonalLink) {
                DiagonalLink thisDiagonal = this.diagonalLink;
                int idd = thisDiagonal == null ? 0 : thisDiagonal.getId();
                DiagonalLink otherDiagonal = o.diagonalLink;
                return idd - (otherDiagonal != null ? otherDiagonal.getId() : 0);
            } else if (this.antiDiagonalLink == o.antiDiagonalLink) {
                return 0;
            } else {
                DiagonalLink thisAntiDiagonal = this.antiDiagonalLink;
                int idad = thisAntiDiagonal == null ? 0 : thisAntiDiagonal.getId();
                DiagonalLink otherAntiDiagonal = o.antiDiagonalLink;
                return idad - (otherAntiDiagonal != null ? otherAntiDiagonal.getId() : 0);
            }
        }
        return 0;
    }

    public <V extends T> void copyFrom(SortKey<V> other) {
        this.item = other.item;
        this.horizontalLink = other.horizontalLink;
        this.verticalLink = other.verticalLink;
        this.diagonalLink = other.diagonalLink;
        this.antiDiagonalLink = other.antiDiagonalLink;
    }

    public void set(T item, AxisLink horizontal, AxisLink vertical, DiagonalLink diagonal, DiagonalLink antiDiagonal) {
        this.item = item;
        this.horizontalLink = horizontal;
        this.verticalLink = vertical;
        this.diagonalLink = diagonal;
        this.antiDiagonalLink = antiDiagonal;
    }

    /**
     * Equality uses reference identity for the item and all four links, not their ids.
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

    /**
     * Folds layer, item id and the four link ids as base-811 digits, then xors the high and low
     * halves. Layer 1 and id 2 give 1·811 + 2 = 813 before the link terms.
     */
    @Override
    public int hashCode() {
        long hash = (((long) (this.item == null ? 0 : this.item.layer)) * 811) + ((long) (this.item == null ? 0 : this.item.getId()));
        long hash22 = hash * 811;
        AxisLink horizontal = this.horizontalLink;
        long hash23 = hash22 + ((long) (horizontal == null ? 0 : horizontal.getId()));
        long hash24 = hash23 * 811;
        AxisLink vertical = this.verticalLink;
        long hash25 = hash24 + ((long) (vertical == null ? 0 : vertical.getId()));
        long hash26 = hash25 * 811;
        DiagonalLink diagonal = this.diagonalLink;
        long hash27 = hash26 + ((long) (diagonal == null ? 0 : diagonal.getId()));
        long hash28 = hash27 * 811;
        DiagonalLink antiDiagonal = this.antiDiagonalLink;
        long hash29 = hash28 + ((long) (antiDiagonal == null ? 0 : antiDiagonal.getId()));
        return (int) (hash29 ^ (hash29 >> 32));
    }
}
