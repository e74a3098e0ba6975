/*
 * Builds a full-screen scene2d shop dialog with one row per purchasable item (icon, label, price
 * button) and drives it from billing callbacks. buildDialog must run first: it creates the styles,
 * the status label and the dialog, and fills priceButtons and itemLabels keyed by ItemType. open
 * stores the result listener and connects to billing. Only after a successful connection is
 * showShopDialog posted to the render thread, where it requests products and shows the dialog.
 * Product prices are reformatted into the buttons, owned items are marked, and onResult updates
 * the status label and the session purchases. Closing hides the dialog and reports that set.
 */
package app.unlock

import app.ads.DialogController
import app.ads.PremiumCheck
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import billing.ConnectionState
import billing.FetchStatus
import billing.ItemType
import billing.PurchaseListener
import billing.PurchaseResult
import billing.ResponseCode
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.debug.AppLog
import app.game.Lang
import game.tiles.ColorRect
import app.ui.ColorTextures
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * ShopDialog - przedstawia użytkownikowi ekran zakupów gdzie można dokonać zakupów Google Play:
 * usunąć reklamy
 * odblokować więcej plansz
 * odblokować więcej setów XO
 * zakupić pełną wersję
 *
 */
class ShopDialog : BaseSubScene(SceneManager.OverlayType.SHOP), PurchaseListener {
    // ---------------------------------------------------------------------------------------------
    // region Zmienne klasy
    // ---------------------------------------------------------------------------------------------
    private lateinit var dialog: Dialog
    /**
     * Created by initStatusLabel during buildDialog and rewritten by onResult and
     * onConnectionError. Because it is lateinit, any callback that arrives before buildDialog
     * throws instead of being ignored.
     */
    private lateinit var txtStatusTitle: Label // duży komunikat u góry okna
    private lateinit var txtStyleMain: LabelStyle // styl dużej etykiety komunikatu
    private lateinit var txtStyleItem: LabelStyle // styl etykiety opisującej zakup
    private var titleLabelStyle: LabelStyle? = null // styl etykiety tytułowej
    /**
     * markPurchased swaps a button from this style to txtBtnStylePriceUnlocked once its item is
     * owned.
     */
    private lateinit var txtBtnStylePrice: TextButton.TextButtonStyle // styl przycisku ceny
    private lateinit var txtBtnStylePriceUnlocked: TextButton.TextButtonStyle // styl przycisku odblokowanego
    /**
     * Filled only in buildDialog. applyPrices and markPurchased look items up with ?., so a price
     * or purchase for an ItemType without a row is skipped silently.
     */
    private val priceButtons = HashMap<ItemType, TextButton>()  // mapa: typ produktu -> przycisk z ceną
    private val itemLabels = HashMap<ItemType, Label>() // mapa: typ produktu -> etykieta nazwy produktu
    /**
     * Assigned in open and read by notifyUnlockedStatus, so closing the shop before open has run
     * throws on this lateinit field.
     */
    private lateinit var onUnlockedStatusResult: UnlockedStatusListener // callback wywoływany z wynikiem dialogu (czy kupiono i co)
    /**
     * Only onResult adds to this set, and only on SUCCEED with a non-null item. A full-version
     * purchase adds just full_version, even though it marks every row.
     */
    private val purchasedItems: HashSet<ItemType> = HashSet() // zbiór zakupionych produktów w trakcie sesji

    /**
     * Used as the horizontal margin on both outer sides of every row and of the content area.
     */
    private val padding: Float = BoardLayout.getOverlayScale()
    /**
     * Worked example: with a reference width of 720 and a padding of 20, the content is 720 - 40 =
     * 680 wide.
     */
    private val contentWidth: Float = BoardLayout.referenceWidth - (padding * 2f)
    /**
     * The label column gets whatever width is left after both outer paddings, the square icon
     * (banner size), the price button (banner margin, the width createPriceButton gives it) and
     * two border pads. Worked example with sample values 720, 20, 100, 160 and 10: 720 - (40 + 100
     * + 160 + 20) = 400.
     */
    private val rowTextWidth: Float = BoardLayout.referenceWidth - ((padding * 2f) +
        BoardLayout.getBannerSize() + BoardLayout.getBannerMargin() + (BoardLayout.getBorderPad() * 2f))
    /**
     * addRow compares a row index against rowCount - 1, so index 3 is treated as the last row (the
     * full-version row).
     */
    private val rowCount = 4 // liczba rzędów w liście zakupów

    // endregion Zmienne klasy

    /**
     * Metoda formatuje wartość ceny usuwając niepotrzebne znaki.
     * @param value string
     */
    private fun formatPrice(value: String) : String {
        // Matches ".00" followed by a non-digit or whitespace, or ".00" at the very end. "4.00"
        // and "4.00 USD" match, while "4.005" does not.
        val priceCentsRegex = Regex("(\\.00[\\D\\s])|(\\.00$)")
        // The same test with a comma separator for prices such as "4,00 €".
        var priceCentsRegexEu = Regex("(,00[\\D\\s])|(\\,00$)")
        var out = value

        // The dot form is tested first. A string that matches both forms is trimmed only at ".00".
        out = if (priceCentsRegex.containsMatchIn(value)) {
            trimCents(out, true)
        } else if (priceCentsRegexEu.containsMatchIn(value)){
            trimCents(out, false)
        } else
            value

        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog.formatPrice: [$value] => [$out]")

        // zamieniamy cały ciąg na ciąg zawierający oznaczenie waluty zamiast kodu np. USD
        if (!Regex("\\s+").containsMatchIn(out)) {
            // A price without whitespace, such as "$4" after trimming, is first reordered to "4 $"
            // so that the number comes before the currency. Only then are currency codes replaced.
            out = swapCurrencyParts(out)
            if (AppLog.enabled) Gdx.app.log("app", "ShopDialog.formatPrice.splitCurrencyFromPrice: [$value] => _")
            out = replaceCurrencyCode(out)
        } else out = replaceCurrencyCode(out)

        // Worked example: "$4.00" trims to "$4", has no space, swaps to "4 $", and contains no
        // code, so it returns "4 $".
        return out
    }

    /**
     * Zamyka sklep i przekazuje informację czy w tej sesji dokonano zakupu i co zostało odblokowane.
     */
    private fun notifyUnlockedStatus() {
        // The dialog is hidden before the listener runs, so the listener sees the overlay already
        // reset to NONE.
        hideDialog()

        // A purchase passes the live purchasedItems set itself, not a copy. With no purchase the
        // listener gets false and null.
        if (purchasedItems.size > 0) {
            onUnlockedStatusResult.onResult(true, purchasedItems)
        } else {
            onUnlockedStatusResult.onResult(false, null)
        }
    }

    /**
     * Tworzy i od razu pokazuje dialog kontaktowy.
     */
    private fun showContactsDialog() {
        // A new ContactsDialog is created on every tap and shown on the same stage, on top of the
        // shop.
        val dialog = ContactsDialog()

        // po zamknięciu dialogu kontaktowego wracamy do ekranu ze sklepem
        dialog.show(
            SceneManager.getInstance().stage!!
        ) {
            // The callback sets the overlay type back to SHOP once the contacts dialog reports
            // completion.
            SceneManager.getInstance().overlayType = SceneManager.OverlayType.SHOP
        }
    }

    /**
     * Metody zakupu różnych produktów.
     */
    private fun onFullVersionClicked() {
        // The buy handlers only start the purchase. The outcome arrives later through
        // onResult on this listener.
        ServiceManager.getInstance().serviceApi.purchase(ItemType.full_version)
    }

    /**
     * Called from the no-ads row's button, label and icon. As with every buy handler, only
     * onResult reports the outcome.
     */
    private fun onRmAdsClicked() {
        ServiceManager.getInstance().serviceApi.purchase(ItemType.no_ads)
    }

    /**
     * Called from the boards row's button, label and icon.
     */
    private fun onUnlockBoardsClicked() {
        ServiceManager.getInstance().serviceApi.purchase(ItemType.unlock_all_boards)
    }

    /**
     * Called from the hint-and-undo row's button, label and icon.
     */
    private fun onUnlockHitAndUndoClicked() {
        ServiceManager.getInstance().serviceApi.purchase(ItemType.unlock_hit_and_undo)
    }

    /**
     * Called from the XO-sets row's button, label and icon.
     */
    private fun onUnlockXoSetsClicked() {
        ServiceManager.getInstance().serviceApi.purchase(ItemType.unlock_all_xo_sets)
    }

    /**
     * Zamienia kod waluty na symbol.
     */
    private fun replaceCurrencyCode(input: String) : String {
        // Create a map of currency codes and their symbols
        val currencyMap = mapOf(
            "USD" to "$",
            "EUR" to "€",
            "GBP" to "£",
            "RUB" to "₽",
            "UAH" to "₴",
            "ILS" to "₪",
            "BRL" to "R$",
            "CAD" to "$",
            "AUD" to "$",
            "INR" to "₹",
            "NZD" to "$",
            "PKR" to "₨",
            "SGD" to "$",
            "KZT" to "₸",
            "MXN" to "MX$"
        )

        // the last matching code wins
        var result = ""
        // mapOf keeps insertion order, so codes are tried from USD through MXN. Each code is
        // searched in the untouched input.
        for ((code, symbol) in currencyMap) {
            if (input.contains(code)) {
                // The replacement starts from the original input each time, so replacements never
                // stack. Every occurrence of that one code is replaced, e.g. "4 CAD" becomes "4 $"
                // and "5 MXN" becomes "5 MX$".
                result = input.replace(code, symbol)
            }
        }

        // Return the input if no code is found
        return if (result.isNotEmpty()) result else input
    }

    /**
     * ApplyPrices is used to set the price labels on each item in the shop, formatted so they look
     * better (e.g. strip off the .00 decimal USD or the ,00 euro)
     * @param prices
     */
    private fun applyPrices(prices: Map<ItemType, String>) {
        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog setPrices")
        // Only keys present in priceButtons show up on screen. Callers run dialog.layout()
        // afterwards because the text widths change.
        for ((item, rawPrice) in prices) {
            // clean up the price - reformat currency code, strip off unnecessary .00
            val price = formatPrice(rawPrice)
            if (AppLog.enabled) Gdx.app.log("app", "ShopDialog setPrices [$item] = [$price]")
            // Overwrites the button's initial "price" text; buttons of items marked purchased are
            // set to the formatted price here as well.
            priceButtons[item]?.label?.setText(price)
            // Invalidating the label makes the next layout pass measure the new, possibly longer
            // text.
            priceButtons[item]?.label?.invalidate()
        }
    }

    /**
     * Prezentuje użytkownikowi ekran zakupów.
     */
    private fun showShopDialog() {
        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog start show")
        // hideDialog resets both the overlay type and currentDialog, undoing this pair.
        SceneManager.getInstance().overlayType = SceneManager.OverlayType.SHOP
        SceneManager.getInstance().currentDialog = this
        // Products are queried before showing, so prices can arrive through onProductsLoaded while
        // the dialog is already on stage.
        ServiceManager.getInstance().serviceApi.queryProducts()
        // Laying out before showing gives the dialog its final cell sizes before the show action
        // starts.
        dialog.layout()
        dialog.show(SceneManager.getInstance().stage)
    }

    /**
     * Łączy się z usługą zakupów i po udanym połączeniu pokazuje sklep.
     */
    private fun startBillingConnection() {
        // The callback receives true when the connection succeeded and false otherwise.
        ServiceManager.getInstance().serviceApi.startConnection {
            if (it) {
                // postRunnable runs showShopDialog on the libGDX render thread in a later frame,
                // where stage changes belong.
                Gdx.app.postRunnable {
                    showShopDialog()
                }
            } else {
                // On failure the dialog is not shown and the stored listener is not called, so the
                // caller only sees the toast.
                showErrorToast("error_no_network")
            }
        }
    }

    /**
     * Pokazuje użytkownikowi Toast z komunikatem błędu.
     */
    private fun showErrorToast(fieldName: String) {
        // The message is built and shown inside the runnable, so this method can be called from
        // any thread.
        Gdx.app.postRunnable {
            var msg = ""
            // Arabic and Persian lines go through Lang.splitLines with 28 and false, other
            // right-to-left languages through Lang.getFittedText with 28, and left-to-right text
            // is used unchanged.
            if (Lang.isCurrentRtl()) {
                if (Lang.code == Lang.Language.AR) {
                    val line = Lang.get(fieldName)
                    msg = Lang.splitLines(line, 28, false)
                } else if (Lang.code == Lang.Language.FA) {
                    val line = Lang.get(fieldName)
                    msg = Lang.splitLines(line, 28, false)
                } else
                    msg = Lang.getFittedText(fieldName, 28)
            } else
                msg = Lang.get(fieldName)
            DialogController.showToast(msg, 3f)
        }
    }

    /**
     * Moves the number part of the price string to the beginning, followed by the currency part
     * @param priceString The price string to manipulate
     * @return The number and the currency separated by a space, or the unchanged string
     * if it has no currency characters
     */
    private fun swapCurrencyParts(priceString: String): String {
        // Each character is classed as number (digit, '.', ',' or space) or currency (anything
        // else). For each class the method keeps the last index and a count.
        var number = ""
        var currency = ""
        var numCurrencyLn = 0
        var numNumberCount = 0
        var endOfNumber = 0
        var endOfCurrency = 0
        val chars = arrayOf('.', ',', ' ')
        var result = priceString

        for (i in 0 until priceString.length) {
            val c = priceString[i]

            // A character that is neither a digit nor one of the separators counts toward the
            // currency block.
            if (!Character.isDigit(c) && !chars.contains(c)) {
                endOfCurrency = i // the last position of the currency string
                numCurrencyLn++ // how many chars in currency block
                continue
            }

            endOfNumber = i // the last position of the number string
            numNumberCount++ // how many chars in number block
        }

        // make sure we have a currency on the string
        if ( numCurrencyLn > 0 ) {
            // The substring runs from the last number position back over count characters, so it
            // assumes each class forms one contiguous block. Worked example with "€4,99": the
            // number ends at 4 with count 4, giving "4,99", and the result is "4,99 €".
            number = priceString.substring(endOfNumber - numNumberCount + 1, endOfNumber + 1)
            currency = priceString.substring(endOfCurrency - numCurrencyLn + 1, endOfCurrency + 1)
            // Worked example: "MX$5" has a currency count of 3 ending at 2 and a number "5", so it
            // becomes "5 MX$". A string with no currency characters is returned as given.
            result = "$number $currency"
        }

        return result
    }

    /**
     * Pokazuje wizualny status zakupu użytkownikowi. Jest kilka poziomów tych statusów.
     */
    override fun onResult(purchaseResult: PurchaseResult, changedItem: ItemType?) {
        // Every branch writes only the status label and marks rows. The final layout call runs for
        // every result, including ignored ones.
        when (purchaseResult) {
            PurchaseResult.SUCCEED -> {
                var msg: String
                if (Lang.isCurrentRtl()) {
                    // Right-to-left text is right-aligned and fitted with Lang.getFittedText to
                    // 30. Other text is centered and used unchanged.
                    txtStatusTitle.setAlignment(Align.right)
                    msg = Lang.getFittedText("thanks_for_purchase", 30)
                } else {
                    txtStatusTitle.setAlignment(Align.center)
                    msg = Lang.get("thanks_for_purchase")
                }
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.correctTextColor))
                txtStatusTitle.setText(msg)

                // A success without an item only shows the thank-you message, and nothing is added
                // to the session set.
                if (changedItem != null) {
                    when (changedItem) {
                        // Full version covers every row, so all five price buttons switch to the
                        // unlocked style at once.
                        ItemType.full_version -> {
                            // jeśli wykupiono pełną wersję, oznaczamy wszystkie produkty jako zakupione
                            markPurchased(ItemType.full_version)
                            markPurchased(ItemType.no_ads)
                            markPurchased(ItemType.unlock_all_xo_sets)
                            markPurchased(ItemType.unlock_hit_and_undo)
                            markPurchased(ItemType.unlock_all_boards)
                        }
                        else -> markPurchased(changedItem)
                    }

                    // For a full-version purchase only full_version is added here. The other
                    // marked items are not added to the set.
                    purchasedItems.add(changedItem)
                }
            }
            // A network error both writes the status label and shows a toast with the same key.
            PurchaseResult.NETWORK_ERROR -> {
                val msg = if (Lang.isCurrentRtl())
                    Lang.getFittedText("error_no_network", 30)
                else
                    Lang.get("error_no_network")
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.errorTextColor))
                txtStatusTitle.setText(msg)

                var align = Align.left
                if (Lang.isCurrentRtl()) align = Align.right

                txtStatusTitle.setAlignment(align)
                showErrorToast("error_no_network")
            }
            // Cancelled and pending purchases share one message and color, aligned left or right
            // by text direction.
            PurchaseResult.CANCELLED, PurchaseResult.PENDING -> {
                val msg = if (Lang.isCurrentRtl()) Lang.getFittedText("shop_complete_purchase", 30)
                    else Lang.get("shop_complete_purchase")

                var align = Align.left
                if (Lang.isCurrentRtl()) {
                    align = Align.right
                }

                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.winColor))
                txtStatusTitle.setText(msg)
                txtStatusTitle.setAlignment(align)
            }
            // FAILED and UNKNOWN_ERROR are handled the same way: the generic error text, centered.
            PurchaseResult.FAILED -> {
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.errorTextColor))
                txtStatusTitle.setText(Lang.get("error_occured"))
                txtStatusTitle.setAlignment(Align.center)
            }
            PurchaseResult.UNKNOWN_ERROR -> {
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.errorTextColor))
                txtStatusTitle.setText(Lang.get("error_occured"))
                txtStatusTitle.setAlignment(Align.center)
            }
            else -> {
                // NOP
            }
        }

        // Label text and wrapping affect cell sizes, so the dialog is laid out again after any
        // status change.
        dialog.layout()
    }

    /**
     * Fetch failures change nothing on screen, so the price buttons keep whatever text they
     * already have.
     */
    override fun onFetchError(fetchStatus: FetchStatus) {
    }

    override fun onProductsLoaded(itemPrices: Map<ItemType, String>) {
        // This call can arrive while the dialog is already visible, since products are queried
        // just before show.
        applyPrices(itemPrices)

        dialog.layout()
    }

    /**
     * The parameter shadows the purchasedItems field. Owned items restored here are only marked on
     * screen and are not added to the session set, so notifyUnlockedStatus does not report them.
     */
    override fun onPurchasesLoaded(purchasedItems: Set<ItemType>) {
        // Unlike onResult, an owned full_version here marks only its own row.
        for (item in purchasedItems) {
            markPurchased(item)
        }

        dialog.layout()
    }

    /**
     * Aktualizuje komunikat statusu po próbie połączenia z usługą zakupów.
     */
    override fun onConnectionError(state: ConnectionState) {
        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog: onStartResult, state=$state")
        val code = state.responseCode

        when (code) {
            // Both codes show the same message, but only if the status label is already placed in
            // the dialog. Otherwise the method returns without a layout pass.
            ResponseCode.UPDATE_REQUIRED, ResponseCode.NOT_SUPPORTED -> {
                if (txtStatusTitle.hasParent()) {
                    val msg = if (Lang.isCurrentRtl())
                        Lang.getFittedText("error_online_access_old_google_play", 30)
                        else Lang.get("error_online_access_old_google_play")

                    txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.errorTextColor))
                    txtStatusTitle.setText(msg)
                    txtStatusTitle.setAlignment(Align.center)
                } else {
                    return
                }
            }

            else -> {
                // Any other code clears a message that is currently shown. With nothing shown, or
                // the label not yet placed, it returns without a layout pass.
                val existingText = txtStatusTitle.text
                if (existingText == null || existingText.isEmpty() || !txtStatusTitle.hasParent()) return

                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.winColor))
                txtStatusTitle.setText("")
                txtStatusTitle.setAlignment(Align.center)
            }
        }

        // Reached only when the label's text or style changed.
        dialog.layout()
    }

    private fun initStyles() {
        txtStyleMain = LabelStyle().apply {
            font = ResourcesManager.settings.mainFont
        }

        txtStyleItem = LabelStyle().apply {
            font = ResourcesManager.settings.mainFont
            fontColor = Color.valueOf(ResourcesManager.settings.textColor)
        }

        titleLabelStyle = LabelStyle().apply {
            font = ResourcesManager.settings.mainTitleFont
            fontColor = Color.valueOf(ResourcesManager.settings.chipTextColor)
        }

        // The drawable is created at the same banner margin × banner step size that
        // createPriceButton gives the button.
        val buttonRect = ColorTextures.createDrawable(
            BoardLayout.getBannerMargin(), BoardLayout.getBannerStep(),
            Color.valueOf(ResourcesManager.settings.chipTextColor)
        )
        txtBtnStylePrice = TextButton.TextButtonStyle().apply {
            up = buttonRect
            font = ResourcesManager.settings.mainTitleFont
            fontColor = Color.BLACK
        }

        // Same size as the price drawable, so a button keeps its footprint when markPurchased
        // swaps the style.
        val unlockedButtonRect = ColorTextures.createDrawable(
            BoardLayout.getBannerMargin(), BoardLayout.getBannerStep(),
            Color.valueOf(ResourcesManager.settings.correctTextColor)
        )

        txtBtnStylePriceUnlocked = TextButton.TextButtonStyle().apply {
            up = unlockedButtonRect
            font = ResourcesManager.settings.mainTitleFont
            fontColor = Color.BLACK
        }
    }

    /**
     * Pomocnicza metoda usuwająca końcówkę .00 lub ,00 z ceny.
     */
    private fun trimCents(out: String, dot: Boolean): String {
        var out1 = out
        val sb = StringBuilder()
        // Kotlin's split with a String delimiter is literal, so "." here is not a regex wildcard.
        val parts = out1.split(if (dot) ".00" else ",00").toTypedArray()
        // One occurrence: the text after the cents is kept, with a space inserted if missing. For
        // example "4.00USD" becomes "4 USD" and "$4.00" becomes "$4".
        if (parts.size == 2) {
            sb.append(parts[0])
            var currency = parts[1]
            if (currency.isNotEmpty()) {
                if (!currency.startsWith(" ")) currency = " $currency"
                sb.append(currency)
            }
            out1 = sb.toString()
        } else if (parts.size == 3) {
            if (out1.contains(if (dot) ".00 " else ",00 ")) {
                out1 = out1.replace(if (dot) ".00 " else ",00 ", "")
            }
            else if (out1.endsWith(if (dot) ".00" else ",00")) {
                out1 = out1.substring(0, out1.length - 3)
                sb.append(out1)
                out1 = sb.toString()
            }
        }
        return out1
    }

    /**
     * Metoda do zamykania obecnego oraz przywracania mechaniki gry do ekranu.
     */
    private fun hideDialog() {
        // Reverses what showShopDialog set before starting the dialog's hide action.
        SceneManager.getInstance().overlayType = SceneManager.OverlayType.NONE
        SceneManager.getInstance().currentDialog = null
        dialog.hide()
    }

    // ---------------------------------------------------------------------------------------------
    // region Interfejs
    // ---------------------------------------------------------------------------------------------
    /**
     * Budowanie dialogu.
     */
    fun buildDialog() {
        // The shop atlas must be loaded before any getShopIc… texture call below and before the
        // styles are built.
        ResourcesManager.getInstance().loadShopDialogAtlas()
        // Styles come before the labels and buttons because createItemLabel, createPriceButton and
        // initStatusLabel read them.
        initStyles()

        // construct the Dialog
        val dialog = Dialog("",
            ResourcesManager.getInstance().createBlackSkin(), "default")

        val width = BoardLayout.referenceWidth
        val height = BoardLayout.referenceHeight

        dialog.setWidth(width)
        dialog.setHeight(height)
        dialog.align(Align.center)
        // Fill-parent makes the dialog take the stage's size when laid out.
        dialog.setFillParent(true)
        // The title label is removed, so the title table holds only the close icon added below.
        dialog.titleLabel.remove()

        dialog.titleTable.top()
        dialog.contentTable.center()
        dialog.buttonTable.bottom()

        // addRow, markPurchased and the callbacks use this field, so it must be set before any row
        // is added.
        this.dialog = dialog
        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog init: ROW_ITEM_TXT_W = $rowTextWidth")

        // obszary wypełnione statusem dokonywanego zakupu
        initStatusLabel()

        val closeSize = BoardLayout.getMaxButtonSizePortrait().toFloat()

        // The close icon sits at the right of the title table and is pushed down by topOffset plus
        // the overlay scale.
        dialog.titleTable.add(createCloseIcon()).align(Align.right)
            .padRight(BoardLayout.getOverlayScale())
            .padTop(BoardLayout.topOffset + BoardLayout.getOverlayScale())
            .width(closeSize).height(closeSize)
            .row()

        // The two branches differ only in bottom padding: getOverlayAlpha for right-to-left, 1.5
        // times that otherwise. colspan(3) spans the icon, label and price columns.
        if (Lang.isCurrentRtl()) {
            dialog.contentTable
                .add(txtStatusTitle)
                .width(contentWidth - 20)
                .maxWidth(contentWidth)
                .colspan(3)
                .align(Align.center)
                .padBottom(BoardLayout.getOverlayAlpha())
                .row()
        } else {
            dialog.contentTable
                .add(txtStatusTitle)
                .width(contentWidth - 20)
                .maxWidth(contentWidth)
                .colspan(3)
                .align(Align.center)
                .padBottom(BoardLayout.getOverlayAlpha() * 1.5f)
                .row()
        }

        // Each row registers its button and label under its ItemType before addRow, so the !!
        // lookup that follows cannot be null.
        createPriceButton("price", ::onRmAdsClicked).also { priceButtons[ItemType.no_ads] = it }
        val rowLabelNoAds = createItemLabel("remove_ads", ::onRmAdsClicked)
        itemLabels[ItemType.no_ads] = rowLabelNoAds
        val imgNoAds = createTappableImage(ResourcesManager.getInstance().getShopIcNoAds(), ::onRmAdsClicked)

        // The index only controls top padding (0 for the first row). Unlock flags are read from
        // PremiumCheck once, at build time.
        addRow(imgNoAds, rowLabelNoAds, priceButtons[ItemType.no_ads]!!, 0, PremiumCheck.isAdsRemoved())

        createPriceButton("price", ::onUnlockBoardsClicked).also { priceButtons[ItemType.unlock_all_boards] = it }
        val rowLabelBoards = createItemLabel("shop_unlock_boards", ::onUnlockBoardsClicked)
        itemLabels[ItemType.unlock_all_boards] = rowLabelBoards
        addRow(createTappableImage(ResourcesManager.getInstance().getShopIcBoard(), ::onUnlockBoardsClicked),
            rowLabelBoards, priceButtons[ItemType.unlock_all_boards]!!, 2, PremiumCheck.areBoardsUnlocked())

        createPriceButton("price", ::onUnlockXoSetsClicked).also { priceButtons[ItemType.unlock_all_xo_sets] = it }
        val rowLabelXOSets = createItemLabel("shop_unlock_xo_sets", ::onUnlockXoSetsClicked)
        itemLabels[ItemType.unlock_all_xo_sets] = rowLabelXOSets
        addRow(createTappableImage(ResourcesManager.getInstance().getShopIcAllGraphics(), ::onUnlockXoSetsClicked),
            rowLabelXOSets, priceButtons[ItemType.unlock_all_xo_sets]!!, 1, PremiumCheck.areXoSetsUnlocked())

        createPriceButton("price", ::onUnlockHitAndUndoClicked).also { priceButtons[ItemType.unlock_hit_and_undo] = it }
        val rowLabelHintStk = createItemLabel("shop_unlock_hint_and_undo", ::onUnlockHitAndUndoClicked)
        itemLabels[ItemType.unlock_hit_and_undo] = rowLabelHintStk
        addRow(createTappableImage(ResourcesManager.getInstance().getShopIcHintAndUndo(), ::onUnlockHitAndUndoClicked),
            rowLabelHintStk, priceButtons[ItemType.unlock_hit_and_undo]!!, 1,
            PremiumCheck.isHintAndUndoUnlocked())

        // separator (pasek rozdzielający)
        val settings = ResourcesManager.settings
        // A 6-pixel bar at 90 % of the reference width separates the four single items from the
        // full-version row.
        val separator = ColorRect(0f, 0f,
            width * 0.9f, 6f,
            Color.valueOf(settings.divideBarColor))
        dialog.contentTable.add(separator).colspan(3).width(width * 0.9f).height(6f).padTop(BoardLayout.getOverlayAlpha()).row()

        // full version item
        createPriceButton("price", ::onFullVersionClicked).also { priceButtons[ItemType.full_version] = it }
        val rowLabelFullVersion = createItemLabel("shop_full_version", ::onFullVersionClicked)
        // The full-version label is tinted with winColor, unlike the plain item labels.
        rowLabelFullVersion.setColor(Color.valueOf(settings.winColor))
        itemLabels[ItemType.full_version] = rowLabelFullVersion
        val imgFullVersion = createTappableImage(ResourcesManager.getInstance().getShopIcFullVersion(), ::onFullVersionClicked)

        // The icon pulses endlessly, shrinking to 0.9 over one second and growing back over one
        // second.
        imgFullVersion.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 1.0f, Interpolation.linear),
            Actions.scaleTo(1f, 1f, 1.0f, Interpolation.linear))))

        addRow(imgFullVersion, rowLabelFullVersion, priceButtons[ItemType.full_version]!!, 3, PremiumCheck.isFullVersion())

        val labelFeedback = createContactLabel()
        val icHelp = createHelpIcon()
        // The label takes the content width minus the help icon, so the footer row fits the
        // content width.
        val labelFeedbackWidth = contentWidth - icHelp.width

        dialog.buttonTable.width = contentWidth
        dialog.buttonTable.align(Align.center)

        // Right-to-left layouts put the help icon first, left-to-right layouts put it last.
        if (Lang.isCurrentRtl()) {
            dialog.buttonTable.add(icHelp).width(icHelp.width).height(icHelp.height)
            dialog.buttonTable.add(labelFeedback).width(labelFeedbackWidth).row()
        } else {
            dialog.buttonTable.add(labelFeedback).width(labelFeedbackWidth)
            dialog.buttonTable.add(icHelp).width(icHelp.width).height(icHelp.height).row()
        }

        dialog.buttonTable.padBottom(BoardLayout.contentTop)
        val playSound = true
        val handled = false
        // The back key on the dialog is consumed and closes the shop with the session result.
        dialog.addListener(object : EventListener {
            override fun handle(event: Event): Boolean {
                // Only input events are considered. Anything else is passed on with false.
                val keyEvent = event as? InputEvent ?: return false
                if (keyEvent.type == InputEvent.Type.keyDown &&
                    (keyEvent.keyCode == Input.Keys.BACK || keyEvent.keyCode == Input.Keys.ESCAPE)) {
                    if (playSound) {
                        SoundManager.playButtonClick()
                    }
                    // stop() ends propagation here, so the key does not reach other listeners.
                    keyEvent.stop()     // Consume the key event
                    SoundManager.getInstance().playClickSound()
                    notifyUnlockedStatus()
                    return handled
                }
                return false
            }
        })

        // layout dialog before is showed
        dialog.layout()
    }

    /**
     * Pokazuje dialog.
     */
    fun open(onUnlockedStatusResult: UnlockedStatusListener) {
        // The listener is stored before connecting, so a failed connection leaves it set but never
        // called.
        this.onUnlockedStatusResult = onUnlockedStatusResult
        // wait until Google Play is connected and after that show dialog with purchases options
        startBillingConnection()
    }

    /**
     * Tworzy przycisk zakupu.
     */
    private fun createPriceButton(text: String, onClick: () -> Unit) : TextButton {
        val button = TextButton(text, txtBtnStylePrice).apply {
            setWidth(BoardLayout.getBannerMargin().toFloat())
            setHeight(BoardLayout.getBannerStep().toFloat())
            // Transform is needed for the scale actions to render on a Table-based button.
            setTransform(true)
            setOrigin(Align.center)
            label.setFontScale(FontScaleRatios.baseScale)
            val scaleOnTouch = true
            val playSound = false
            // Returning true from touchDown starts the purchase at the moment of touch, not on
            // release, and claims the touch for this button.
            addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    onClick()
                    return true
                }
            })
        }

        return button
    }

    /**
     * Dodaje wiersz z etykietą i ceną - powoduje rysowanie go na ekranie.
     */
    private fun addRow(image: Image, label: Label, priceButton: TextButton, index: Int, isUnlocked: Boolean) {
        // The first row has no top padding. Every other index, the last row included, gets
        // getOverlayAlpha.
        val padV = when(index) {
            0 -> 0f
            rowCount - 1 -> BoardLayout.getOverlayAlpha().toFloat()

            else -> BoardLayout.getOverlayAlpha().toFloat()
        }

        val labelText = label.text.toString()

        if (AppLog.enabled) Gdx.app.log("app", "ShopDialog createRow: icImg w=${image.width}, h=${image.height}")

        // place image (icon or button) in row for RTL or LTR language
        if (Lang.isCurrentRtl()) {
            // An owned item shows a coin icon instead of its price button, so that button is never
            // added to the table. markPurchased still updates it.
            if (isUnlocked) {
                val coinIc = createCoinIcon()
                dialog.contentTable.add(coinIc).padTop(padV).padLeft(padding).padRight(BoardLayout.getBorderPad().toFloat())
                    .width(coinIc.width).height(coinIc.height)
            } else
                dialog.contentTable.add(priceButton).padTop(padV).padLeft(padding).padRight(BoardLayout.getBorderPad().toFloat())
                .width(priceButton.width).height(priceButton.height)

            // place label
            if (Lang.isLongText(labelText)) {
                // Long right-to-left labels get a cell 1.5 times the icon height so the fitted
                // lines have room.
                dialog.contentTable.add(label).padTop(padV).padRight(BoardLayout.getBorderPad().toFloat())
                    .width(rowTextWidth).height(image.height * 1.5f)
            } else {
                dialog.contentTable.add(label).padTop(padV).padRight(BoardLayout.getBorderPad().toFloat())
                    .width(rowTextWidth)
            }

            dialog.contentTable.add(image).padTop(padV).padRight(padding).width(image.width).height(image.height).row()
        } else {    /* Lang.isLTR */
            // place image (the Icon)
            dialog.contentTable.add(image).padTop(padV).padLeft(padding).width(image.width).height(image.height)

            // place label
            dialog.contentTable.add(label).padTop(padV).padLeft(BoardLayout.getBorderPad().toFloat())
                .width(rowTextWidth)

            if (isUnlocked) {
                val coinIc = createCoinIcon()
                dialog.contentTable.add(coinIc).padTop(padV).padLeft(BoardLayout.getBorderPad().toFloat())
                    .padRight(padding)
                    .width(coinIc.width).height(coinIc.height).row()
                // In this layout the label of an owned item no longer reacts to taps, which would
                // otherwise start a purchase.
                label.setTouchable(Touchable.disabled)
            } else
                // place buy button
                dialog.contentTable.add(priceButton).padTop(padV).padLeft(BoardLayout.getBorderPad().toFloat())
                    .padRight(padding)
                    .width(priceButton.width).height(priceButton.height).row()
        }
    }

    /**
     * Tworzy ikonę oznaczającą zakupiony produkt.
     */
    private fun createCoinIcon(): Image {
        // A new Image is built on every call, since a scene2d actor can belong to only one parent.
        val coinIc = Image(ResourcesManager.getInstance().getShopIcChecked()).apply {
            setSize(BoardLayout.getBannerHeightInt().toFloat(), BoardLayout.getBannerWidthInt().toFloat())
            setOrigin(Align.center)
        }

        return coinIc
    }

    /**
     * Tworzy ikonę do przycisku rozbudowanego Help.
     */
    private fun createHelpIcon(): Image {
        val img = Image(ResourcesManager.getInstance().getShopIcEmail()).apply {
            setSize(BoardLayout.getBannerRows().toFloat(), BoardLayout.getBannerCols().toFloat())
            setOrigin(Align.center)
            val scaleOnTouch = true
            val playSound = false
            // touchDown returns false, so the ClickListener does not track the touch. The contacts
            // dialog opens on touch down.
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                    // The contacts dialog opens over the shop, and its callback sets the overlay
                    // type back to SHOP.
                    showContactsDialog()
                    return false
                }
            })
        }

        return img
    }

    /**
     * Tworzy ikonę krzyżyka zamykającą okno sklepu.
     */
    private fun createCloseIcon(): Image {
        val img = Image(ResourcesManager.getInstance().getShopCloseTexture()).apply {
            val size = BoardLayout.getMaxButtonSizePortrait().toFloat()
            setSize(size, size)
            setOrigin(Align.center)
            val scaleOnTouch = true
            val playSound = false
            addListener(object : ClickListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    // notify which objects are unlocked within current session:
                    notifyUnlockedStatus()

                    return false
                }
            })
        }

        return img
    }

    /**
     * Tworzy obrazek, który działa jak przycisk.
     */
    private fun createTappableImage(resource: TextureRegion, onClick: () -> Unit): Image {
        val img = Image(resource).apply {
            // Icons are square at the banner size that rowTextWidth subtracts for the icon column.
            val imgSize = BoardLayout.getBannerSize().toFloat()
            setSize(imgSize, imgSize)
            setOrigin(Align.center)
            val scaleOnTouch = true
            val playSound = false
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    // The purchase starts on touch down. Returning false means no click tracking
                    // follows.
                    onClick()
                    return false
                }
            })
        }

        return img
    }

    /**
     * Tworzy etykietę kontaktową.
     */
    private fun createContactLabel(): Label {
        val labelText = Lang.get("for_questions_contact_us")
        val label = Label(labelText, txtStyleMain).apply {
            setFontScale(FontScaleRatios.iconChipRatio)
            // Right-to-left text is not wrapped, because it is pre-fitted by Lang.
            setWrap(!Lang.isCurrentRtl())
            setAlignment(Align.center)
            setOrigin(Align.center)
            val scaleOnTouch = true
            val playSound = true
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    // Same action as the help icon; this label also plays the tap sound.
                    showContactsDialog()
                    return false
                }
            })
        }

        return label
    }

    /**
     * Zaznacza przedmiot jaki został zakupiony.
     */
    private fun markPurchased(itemType: ItemType) {
        if (AppLog.enabled) Gdx.app.log("app", "markPurchasedItems $itemType")
        // Clearing the price text leaves room for the coin icon added below.
        priceButtons[itemType]?.label?.setText("")
        priceButtons[itemType]?.apply {
            setStyle(txtBtnStylePriceUnlocked)
            val coin = createCoinIcon()
            align(Align.center)
            // TextButton is a Table, so the coin is added as a new cell after the label.
            add(coin)
            // With touch disabled, the button can no longer start a second purchase of the same
            // item.
            setTouchable(Touchable.disabled)
        }
        // The row label is disabled as well, so tapping its name no longer starts a purchase.
        itemLabels[itemType]?.setTouchable(Touchable.disabled)
    }

    /**
     * Tworzy etykietę z nazwą produktu.
     */
    private fun createItemLabel(id: String, onClick: () -> Unit): Label {
        // Right-to-left names are fitted with Lang.getFittedText to 15, others use the plain
        // string.
        val text = if (Lang.isCurrentRtl())
            Lang.getFittedText(id, 15)
        else
            Lang.get(id)
        val label = Label(text, txtStyleItem).apply {
            setFontScale(FontScaleRatios.spacingRatioO)
            setWrap(!Lang.isCurrentRtl())
            val align = if (Lang.isCurrentRtl()) Align.right else Align.left
            setAlignment(align)
            val scaleOnTouch = true
            val playSound = true
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    if (scaleOnTouch) {
                        this@apply.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f),
                                Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )
                    }

                    if (playSound) {
                        SoundManager.playTapSound()
                    }

                    addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    // Tapping the item name starts the same purchase as its price button.
                    onClick()
                    return false
                }
            })
        }

        return label
    }

    /**
     * Ustawia etykietę do pokazania statusu zakupów.
     */
    private fun initStatusLabel() {
        // The label starts empty, so onConnectionError's success path has nothing to clear until a
        // status has been shown.
        txtStatusTitle = Label("", txtStyleMain)
        // The status label starts with correctTextColor. Each result in onResult sets its own
        // color.
        txtStatusTitle.setFontScale(FontScaleRatios.wideRatio)
        txtStatusTitle.setColor(Color.valueOf(ResourcesManager.settings.correctTextColor))
        txtStatusTitle.setWrap(!Lang.isCurrentRtl())
    }

    /**
     * Metoda sprzątająca - zwalnia zasoby gdy sklep już nie jest potrzebny.
     */
    fun dispose() {
        // Empties the dialog and takes it off the stage. buildDialog has to run again before the
        // dialog is shown anew.
        dialog.clear()
        dialog.remove()

        // Releases the shop resources loaded at the start of buildDialog.
        ResourcesManager.getInstance().disposeShopDialog()
    }
    // endregion Interfejs

    // ---------------------------------------------------------------------------------------------
    // region Pomocnicze
    // ---------------------------------------------------------------------------------------------
    /**
     * Callback dla sklepu jeżeli został dokonany zakup i co zostało odblokowane.
     */
    fun interface UnlockedStatusListener {
        /**
         * Called once per close with true and the session's purchased items, or with false and
         * null when nothing was bought.
         */
        fun onResult(unlocked: Boolean, items: Set<ItemType>?)
    }
    // endregion Pomocnicze
}
