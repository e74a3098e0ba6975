package billing

/**
 * The shop's products. Each name is the product id in the store, so keep the names as they are.
 */
enum class ItemType {
    /**
     * Renaming a constant loses the match with purchases the player already owns.
     */
    no_ads,
    unlock_all_xo_sets,
    unlock_all_boards,
    unlock_hit_and_undo,
    full_version
}
