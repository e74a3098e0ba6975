/*
 * Supplies textures by file name. The nested default loader looks them up in the AssetManager it
 * is given, so each file must already be loaded there.
 */
package resources;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;

public interface ResourceLoader {
    Texture load(String fileName);

    /**
     * Loads through the given AssetManager, asking for the file as Texture.
     */
    class DefaultResourceLoader implements ResourceLoader {
        public final AssetManager store;

        public DefaultResourceLoader(AssetManager store) {
            this.store = store;
        }

        @Override
        public Texture load(String fileName) {
            return store.get(fileName, Texture.class);
        }
    }
}
