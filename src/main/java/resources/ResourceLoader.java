package resources;

import assets.AssetStore;
import graphics.TextureData;

public interface ResourceLoader {
    TextureData load(String fileName);

    /**
     * Loads through the given AssetStore, asking for the file as TextureData.
     */
    class DefaultResourceLoader implements ResourceLoader {
        public final AssetStore store;

        public DefaultResourceLoader(AssetStore store) {
            this.store = store;
        }

        @Override
        public TextureData load(String fileName) {
            return store.get(fileName, TextureData.class);
        }
    }
}
