/*
 * Holds one mutable set of size ratios for text, labels, gaps and layout, shared as a singleton
 * and read either directly as fields or through the getters and aliases at the end.
 * applyForCurrentLanguage reads Lang.getCode() and runs one or two private per-language routines
 * that overwrite the fields in place, and for most languages it also pushes padding, gap and alpha
 * values into BoardLayout.instance. Nothing is reset between runs, so any field or BoardLayout
 * setting a routine skips keeps the value from the previous language or from its initializer.
 * applyRtlOverrides and applyArabicOverrides each start with a full reapply, so they do not stack:
 * whichever runs last decides the result.
 */
package app.checker

import app.debug.AppLog
import app.game.Lang
import app.platform.Logger

/**
 * 言語ごとの Ratio を定義する。
 *
 * - baseScale は getBaseScale() で参照される基準値である。
 * - applyForCurrentLanguage() は現在の言語 Lang に応じた Ratio 群を設定する。
 * - その設定では、言語ごとの apply……() 群が補正値を上書きで反映する。
 * - onConfigChanged() / reload() / onLocaleChanged() は applyForCurrentLanguage() を再実行する。
 * - applyRtlOverrides() / applyArabicOverrides() は再設定後に内部の Ratio 群に対して後処理を行う。
 */
object FontScaleRatios {
	// Base Scale
	@JvmField val baseScale = 0.4f

	// Heading
	@JvmField var heading1Ratio = 0f
	/**
	 * The six heading ratios start at 0 and stay 0 until a language branch assigns them, so on a
	 * first call with a code no branch handles they are read as 0.
	 */
	@JvmField var heading2Ratio = 0f
	@JvmField var heading3Ratio = 0f
	@JvmField var heading4Ratio = 0f
	@JvmField var heading5Ratio = 0f
	@JvmField var heading6Ratio = 0f

	// Button
	@JvmField var buttonRatio = 0.4f
	@JvmField var buttonSmallRatio = 0.4f
	var buttonLabelRatio = 0.45f; private set

	// Text / Body
	@JvmField var primaryRatio = 0.65f
	@JvmField var secondaryRatio = 0.65f
	@JvmField var tertiaryRatio = 0.6f
	@JvmField var bodyRatio = 0f
	var lineRatio = 0f; private set
	var lineSmallRatio = 0f; private set
	var lineTinyRatio = 0f; private set
	var subtitleRatio = 0.4f; private set
	/**
	 * Every language routine reached from applyForCurrentLanguage assigns this, and
	 * applyRtlOverrides then lowers it by 0.1, so its final value depends on which of the two ran
	 * last.
	 */
	@JvmField var bodyLargeRatio = 0f
	var bodyMediumRatio = 0f; private set
	@JvmField var bodySmallRatio = 0f
	/**
	 * Overwritten again for UK after applyRussian and by the French, Polish and Slovenian routines
	 * on top of the shared Latin set, e.g. PL gives 0.525 and then 0.425.
	 */
	var bottomRatio = 0.45f; private set
	var bottomLabelRatio = 0.5f; private set

	// Caption / Info
	@JvmField var captionRatio = 0.41f
	var captionLargeRatio = 0.5f; private set
	@JvmField var hintRatio = 0.45f

	// Label
	@JvmField var labelRatio = 0.4f
	/**
	 * These three and smallHeadingRatio start at 0 and are set by the shared Latin set and by each
	 * full language routine.
	 */
	@JvmField var labelLargeRatio = 0f
	@JvmField var labelMediumRatio = 0f
	@JvmField var labelSmallRatio = 0f
	/**
	 * applyRtlOverrides sets this to 0.4 for AR and FA, replacing the 0.425 that the language
	 * routine assigned.
	 */
	var subLabelRatio = 0.36f; private set

	// Navigation / Menu
	@JvmField var navRatio = 0.45f
	@JvmField var navLabelRatio = 0.5f
	var navIconRatio = 0.45f; private set
	@JvmField var menuRatio = 0.45f
	var menuItemRatio = 0.45f; private set

	// Tab
	var tabRatio = 0.45f; private set
	var tabLabelRatio = 0.5f; private set

	// Title
	@JvmField var titleRatio = 0.7f
	@JvmField var smallHeadingRatio = 0f
	@JvmField var headerRatio = 0.6f

	// Dialog
	@JvmField var dialogRatio = 0.45f
	@JvmField var dialogTitleRatio = 0.55f

	// Toast / Snackbar
	@JvmField var toastRatio = 0.5f

	// List
	@JvmField var listRatio = 0.45f
	/**
	 * Starts at 0.6, but every routine that sets it uses a value from 0.425 to 0.5, so the
	 * initializer shows only before the first apply or for a code no branch handles.
	 */
	@JvmField var listItemRatio = 0.6f

	// Special Text
	@JvmField var altRatio = 0f
	@JvmField var footnoteRatio = 0.385f
	/**
	 * No routine here assigns overlayRatio and its setter is private, so it always reads 0.65. It
	 * is not the value passed to BoardLayout's setOverlayAlpha.
	 */
	var overlayRatio = 0.65f; private set
	@JvmField var noteRatio = 0.4f
	@JvmField var tipRatio = 0.45f              // ツールチップ
	@JvmField var toolbarRatio = 0.6f           // ツールバーラベル
	@JvmField var badgeRatio = 0.5f             // バッジ
	@JvmField var iconChipRatio = 0.45f         // アイコンチップ

	// Basic
	var wideRatio = 0f; private set
	var narrowRatio = 0f; private set
	var extraRatio = 0.55f; private set
	var inputRatio = 0.55f; private set
	var spacingRatioN = 0.525f; private set
	var spacingRatioO = 0.525f; private set
	/**
	 * minRatio, maxRatio, iconRatio, tooltipRatio and footerRatio are likewise never assigned
	 * after initialization, so they read 0.525, 1.5, 0.4, 0.6 and 0.6 for every language.
	 */
	var minRatio = 0.525f; private set
	var maxRatio = 1.5f; private set
	var iconRatio = 0.4f; private set
	var tooltipRatio = 0.6f; private set
	var footerRatio = 0.6f; private set

	// Layout
	private var panelRatio = 0.5f
	private var panelLargeRatio = 0.35f
	private var panelSmallRatio = 0.45f
	@JvmField var rowGap = 0.5f
	@JvmField var cardGap = 0.575f
	@JvmField var dialogGap = 0.475f
	/**
	 * sheetGap and chipGap are private and reach callers only through getSheetGap and getChipGap.
	 */
	private var sheetGap = 0.475f
	private var chipRatio = 0.45f
	private var chipGap = 0.35f
	@JvmField var tabGap = 0.45f  // タブの基本間隔

	/**
	 * Recomputes every ratio for the current language first, so values from an earlier call,
	 * including those of applyArabicOverrides, are discarded rather than stacked.
	 */
	fun applyRtlOverrides() {
		applyForCurrentLanguage()

		// Only AR and FA get extra values here. Every other code falls through to the shared
		// adjustment at the end.
		when (Lang.getCode()) {
			Lang.Language.AR -> {
				// Passes 10 as the column gap, replacing the 15 that applyArabic set during the
				// reapply above.
				BoardLayout.instance.setColumnGap(10)
				// These six heading values equal those applyArabic already set, so for AR the
				// change lies in the dialog, button, menu, label and hint ratios, e.g. dialogRatio
				// 0.475 to 0.415 and buttonRatio 0.45 to 0.425.
				heading1Ratio = 0.7f
				heading2Ratio = 0.8f
				heading3Ratio = 0.6f
				heading4Ratio = 0.55f
				heading5Ratio = 0.65f
				heading6Ratio = 0.55f
				dialogRatio = 0.415f
				dialogTitleRatio = 0.475f
				buttonRatio = 0.425f
				buttonSmallRatio = 0.4f
				menuRatio = 0.5f
				labelRatio = 0.5f
				hintRatio = 0.42f
				menuItemRatio = 0.42f
				subLabelRatio = 0.4f
			}
			Lang.Language.FA -> {
				// Replaces the 15 from applyPersian with 10, and the headings come out below
				// applyPersian's, e.g. heading1 0.9 to 0.8 and heading4 0.5 to 0.45.
				BoardLayout.instance.setColumnGap(10)
				heading1Ratio = 0.8f
				heading2Ratio = 0.8f
				heading3Ratio = 0.55f
				heading4Ratio = 0.45f
				heading5Ratio = 0.65f
				heading6Ratio = 0.55f
				dialogRatio = 0.415f
				dialogTitleRatio = 0.475f
				buttonRatio = 0.425f
				buttonSmallRatio = 0.4f
				menuRatio = 0.5f
				labelRatio = 0.5f
				hintRatio = 0.42f
				menuItemRatio = 0.42f
				subLabelRatio = 0.4f
			}
			else -> Unit
		}
		// Runs for every language, not only AR and FA. Each language routine sets bodyLargeRatio
		// during the reapply above, so the result is one step below that value, e.g. EN 0.85 to
		// about 0.75 and AR 0.6 to 0.5. For a code no branch handles, nothing reassigned it, so
		// each call lowers it again.
		bodyLargeRatio -= 0.1f
	}


	// Application of ratios for each language
	fun applyForCurrentLanguage() {
		// Logs only while AppLog.ENABLED is true, and the log call has no effect on the ratios.
		if(AppLog.ENABLED){
			Logger.log("app", "initFontScaleForRatio5to3")
		}
		val lang = Lang
		val code = lang.getCode()

		// A one-element set test, equivalent to code == EN. EN takes the shared Latin set alone,
		// with no padding call after it, so the 0 set inside applyExtendedLatinCyrillic stands.
		if (setOf(Lang.Language.EN).contains(code)) {
			applyExtendedLatinCyrillic()

		} else if ((code == Lang.Language.RU || code == Lang.Language.UK)) {
			// The routines pass 0 to setExtraPadding internally, so the padding call here has to
			// come after the routine or its 40 would be overwritten with 0.
			applyRussian()
			BoardLayout.instance.setExtraPadding(40)
			// UK changes three values on top of the Russian set: heading2 from 0.72 to 0.8625,
			// heading4 from 0.7 to 0.775 and bottomRatio from 0.475 to 0.425.
			if (lang.getCode() == Lang.Language.UK) {
				heading2Ratio = 0.8625f
				heading4Ratio =  0.775f
				bottomRatio = 0.425f
			}

		} else if (code == Lang.Language.FA) {
			applyPersian()
			BoardLayout.instance.setExtraPadding(40)

		} else if (code == Lang.Language.AR) {
			applyArabic()
			BoardLayout.instance.setExtraPadding(40)

		} else if (code == Lang.Language.PT) {
			// PT, ES, FR, IT and DE get 50 after their routine, while RU, UK, FA, AR and SL get
			// 40.
			applyPortuguese()
			BoardLayout.instance.setExtraPadding(50)

		} else if (code == Lang.Language.ES) {
			applySpanish()
			BoardLayout.instance.setExtraPadding(50)

		} else if (code == Lang.Language.FR) {
			// FR, IT, PL and SL run the shared Latin set first and then a short routine that
			// overrides only a few fields. Calling the short routine alone would leave every other
			// field at the previous language's values.
			applyExtendedLatinCyrillic()
			applyFrench()
			BoardLayout.instance.setExtraPadding(50)

		} else if (code == Lang.Language.IT) {
			applyExtendedLatinCyrillic()
			applyItalian()
			BoardLayout.instance.setExtraPadding(50)

		} else if (code == Lang.Language.DE) {
			applyGerman()
			BoardLayout.instance.setExtraPadding(50)

		} else if (code == Lang.Language.HE) {
			// HE and PL get no padding call here, so the 0 passed inside applyHebrew or
			// applyExtendedLatinCyrillic remains.
			applyHebrew()

		} else if (code == Lang.Language.PL) {
			applyExtendedLatinCyrillic()
			applyPolish()

		} else if (code == Lang.Language.SL) {
			applyExtendedLatinCyrillic()
			applySlovenian()
			// A code matching no branch changes nothing, so every ratio and BoardLayout setting
			// keeps the value from the last language applied, or the initializers on a first call.
			BoardLayout.instance.setExtraPadding(40)
		}
	}

// === Application of ratios for each language (language-specific logic separated into private functions) ===

	// English (including major languages using Latin alphabet)
	private fun applyExtendedLatinCyrillic() {
		// Assigns the full ratio set used for EN and as the base for FR, IT, PL and SL, and passes
		// 0 for BoardLayout padding, minimum width and minimal gap. It never touches the column
		// gap, overlay alpha or BoardLayout.menuGap, so those keep any value an earlier language
		// set.
		if (AppLog.ENABLED) {
			Logger.log("app", "initExtendedLatinCyrillicFor5to3")
		}

		heading1Ratio = 1.025f
		heading2Ratio = 0.9f;
		heading3Ratio = 0.8f
		heading4Ratio = 0.67f;
		heading5Ratio = 0.8f
		heading6Ratio = 0.5f

		titleRatio = 0.525f
		dialogRatio = 0.45f;
		dialogTitleRatio = 0.525f
		extraRatio = 0.6f
		wideRatio = 0.525f;
		narrowRatio = 0.45f;
		inputRatio = 0.55f

		panelSmallRatio = 0.5f;
		panelLargeRatio = 0.425f;
		cardGap = 0.575f;
		panelRatio = 0.525f
		tabGap = 0.6f;
		rowGap = 0.525f;
		dialogGap = 0.525f;
		sheetGap = 0.525f
		chipRatio = 0.5f;
		chipGap = 0.425f
		spacingRatioN = 0.55f;
		spacingRatioO = 0.525f

		primaryRatio = 0.6f;
		secondaryRatio = 0.6f;
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f
		lineRatio = 0.55f;
		lineSmallRatio = 0.5f
		lineTinyRatio = 0.45f

		// The callers and the FR, IT and SL routines override some of these zeros afterwards,
		// while for EN and PL all three stay 0.
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(0)

		// Additional modifications
		subtitleRatio = 0.425f
		bodyMediumRatio = 0.55f
		bodyLargeRatio = 0.85f
		bodySmallRatio = 0.575f
		buttonRatio = 0.5f;
		buttonSmallRatio = 0.5f
		menuRatio = 0.575f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f
		smallHeadingRatio = 0.575f;
		altRatio = 0.575f
		listRatio = 0.45f;
		listItemRatio = 0.425f
		footnoteRatio = 0.35f;
		noteRatio = 0.375f
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f
		labelLargeRatio = 0.475f;
		labelMediumRatio = 0.575f;
		labelSmallRatio = 0.475f
		tabLabelRatio = 0.5f
		menuItemRatio = 0.45f
		subLabelRatio = 0.425f
		navRatio = 0.45f;
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f
		toastRatio = 0.55f;
		bottomRatio = 0.525f;
		bottomLabelRatio = 0.55f
		buttonLabelRatio = 0.5f;
		captionLargeRatio = 0.525f
	}
	// Arabic
	private fun applyArabic() {
		// Full ratio set for AR. It also passes 15 as the column gap, 6 as the minimal gap and 4.0
		// as the overlay alpha.
		if (AppLog.ENABLED) {
			Logger.log("app", "initArabicFor5to3")
		}

		heading1Ratio = 0.7f;
		heading2Ratio = 0.8f;
		heading3Ratio = 0.6f;
		heading4Ratio = 0.55f;
		heading5Ratio = 0.65f;
		heading6Ratio = 0.55f

		// Called between the headings and the remaining ratios. applyRtlOverrides later replaces
		// this 15 with 10 for AR.
		BoardLayout.instance.setColumnGap(15)

		titleRatio = 0.7f
		dialogRatio = 0.475f
		dialogTitleRatio = 0.55f
		extraRatio = 0.6f
		wideRatio = 0.525f
		narrowRatio = 0.45f
		inputRatio = 0.55f
		spacingRatioN = 0.55f;
		spacingRatioO = 0.525f
		panelSmallRatio = 0.45f
		panelLargeRatio = 0.385f
		cardGap = 0.55f;
		panelRatio = 0.55f;
		tabGap = 0.55f
		rowGap = 0.55f;
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.45f;
		chipGap = 0.425f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.525f;
		lineSmallRatio = 0.475f;
		lineTinyRatio = 0.475f;

		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(6)

		// Additional modifications
		subtitleRatio = 0.52f
		bodyMediumRatio = 0.5f
		bodyLargeRatio = 0.6f
		bodySmallRatio = 0.525f
		buttonRatio = 0.45f;
		buttonSmallRatio = 0.425f
		menuRatio = 0.525f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f
		smallHeadingRatio = 0.525f;
		altRatio = 0.475f
		listRatio = 0.475f;
		listItemRatio = 0.475f
		footnoteRatio = 0.35f;
		noteRatio = 0.415f
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f
		labelLargeRatio = 0.52f;
		labelMediumRatio = 0.575f;
		labelSmallRatio = 0.475f;
		tabLabelRatio = 0.5f;
		menuItemRatio = 0.45f
		subLabelRatio = 0.425f
		navRatio = 0.45f;
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f;
		toastRatio = 0.55f;
		bottomRatio = 0.5f;
		bottomLabelRatio = 0.6f
		buttonLabelRatio = 0.52f;
		captionLargeRatio = 0.525f
		// Overlay alpha is set only by AR, FA and PT, and every other language leaves the value
		// that was last passed.
		BoardLayout.instance.setOverlayAlpha(4.0f)
	}


	// German
	private fun applyGerman() {
		// Full set for DE without the shared Latin base. Its bottomRatio of 0.385 is the lowest
		// any routine assigns.
		if (AppLog.ENABLED) {
			Logger.log("app", "initGermanFor5to3")
		}

		heading1Ratio = 0.9f
		heading2Ratio = 0.895f
		heading3Ratio = 0.715f
		heading4Ratio = 0.67f
		heading5Ratio = 0.8f
		heading6Ratio = 0.525f

		titleRatio = 0.525f
		dialogRatio = 0.475f
		dialogTitleRatio = 0.525f
		extraRatio = 0.6f
		wideRatio = 0.525f
		narrowRatio = 0.45f
		inputRatio = 0.55f
		spacingRatioN = 0.55f;
		spacingRatioO = 0.525f;
		tabGap = 0.6f;
		rowGap = 0.525f;
		cardGap = 0.575f
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.5f;
		chipGap = 0.425f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.52f;
		lineSmallRatio = 0.46f
		lineTinyRatio = 0.45f

		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		// The minimal gap is 40 here, and the caller then passes 50 as extra padding for DE.
		BoardLayout.instance.setMinimalGap(40)

		// Additional modifications
		subtitleRatio = 0.5f
		bodyMediumRatio = 0.55f
		bodyLargeRatio = 0.7f
		bodySmallRatio = 0.575f
		buttonRatio = 0.475f;
		buttonSmallRatio = 0.41f
		menuRatio = 0.55f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f
		smallHeadingRatio = 0.55f;
		altRatio = 0.525f
		listRatio = 0.45f;
		listItemRatio = 0.425f
		footnoteRatio = 0.35f;
		noteRatio = 0.375f
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f
		labelLargeRatio = 0.475f;
		labelMediumRatio = 0.525f;
		labelSmallRatio = 0.475f
		tabLabelRatio = 0.5f
		menuItemRatio = 0.45f
		subLabelRatio = 0.425f
		navRatio = 0.45f;
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f
		toastRatio = 0.55f;
		bottomRatio = 0.385f;
		bottomLabelRatio = 0.55f
		buttonLabelRatio = 0.5f;
		captionLargeRatio = 0.525f
	}

	// French
	private fun applyFrench() {
		// Runs after applyExtendedLatinCyrillic and replaces a handful of its fields, e.g.
		// heading5 from 0.8 to 0.75 and bodyLargeRatio from 0.85 to 0.6, while heading1 keeps the
		// shared 1.025.
		if (AppLog.ENABLED) {
			Logger.log("app", "initFrenchFor5to3")
		}
		heading5Ratio = 0.75f;
		heading6Ratio = 0.525f;
		titleRatio = 0.6f
		dialogRatio = 0.475f;
		dialogTitleRatio = 0.55f
		lineRatio = 0.525f
		// Repeats the zero padding and width from the shared set and raises the minimal gap to 40.
		// The caller's 50 then replaces the padding.
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(40)
		// Additional modifications
		subtitleRatio = 0.52f;
		buttonSmallRatio = 0.425f
		altRatio = 0.5f;
		labelSmallRatio = 0.425f;
		bodyLargeRatio = 0.6f
		bottomRatio = 0.39f;
	}

	// Hebrew
	private fun applyHebrew() {
		// Full set for HE with no shared base, and several values sit below the Latin set, e.g.
		// primaryRatio 0.5 against 0.6 and navRatio 0.4 against 0.45.
		if (AppLog.ENABLED) {
			Logger.log("app", "initHebrewFor5to3")
		}

		heading1Ratio = 0.8f
		heading2Ratio = 0.75f
		heading3Ratio = 0.75f
		heading4Ratio = 0.685f
		heading5Ratio = 0.7f
		heading6Ratio = 0.6f

		titleRatio = 0.525f
		dialogRatio = 0.45f
		dialogTitleRatio = 0.475f
		extraRatio = 0.5f
		wideRatio = 0.525f
		narrowRatio = 0.4f
		inputRatio = 0.55f

		spacingRatioN = 0.5f;
		spacingRatioO = 0.5f

		panelSmallRatio = 0.415f
		panelLargeRatio = 0.39f
		panelRatio = 0.5f

		tabGap = 0.525f
		rowGap = 0.5f
		cardGap = 0.525f;
		dialogGap = 0.5f;
		sheetGap = 0.5f
		chipRatio = 0.475f;
		chipGap = 0.425f
		primaryRatio = 0.5f;
		secondaryRatio = 0.525f;
		bodyRatio = 0.45f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.5f;
		lineSmallRatio = 0.45f;
		lineTinyRatio = 0.425f

		// Padding values
		BoardLayout.instance.setExtraPadding(0)
		// HE gets no padding call from applyForCurrentLanguage, so these zeros are final for it.
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(0)

		// Additional modifications
		subtitleRatio = 0.425f
		bodyMediumRatio = 0.5f
		bodyLargeRatio = 0.7f
		bodySmallRatio = 0.5f
		buttonRatio = 0.45f;
		buttonSmallRatio = 0.4f
		menuRatio = 0.5f;
		labelRatio = 0.55f
		tabRatio = 0.45f;
		hintRatio = 0.425f
		smallHeadingRatio = 0.5f
		altRatio = 0.5f;
		listRatio = 0.425f
		listItemRatio = 0.425f
		footnoteRatio = 0.35f;
		noteRatio = 0.375f
		tipRatio = 0.425f;
		toolbarRatio = 0.425f;
		badgeRatio = 0.425f;
		iconChipRatio = 0.4f
		labelLargeRatio = 0.45f;
		labelMediumRatio = 0.475f;
		labelSmallRatio = 0.425f;
		tabLabelRatio = 0.5f
		menuItemRatio = 0.45f
		subLabelRatio = 0.425f
		navRatio = 0.4f;
		navLabelRatio = 0.425f;
		navIconRatio = 0.45f;
		toastRatio = 0.45f;
		bottomRatio = 0.475f;
		bottomLabelRatio = 0.5f;
		buttonLabelRatio = 0.45f;
		captionLargeRatio = 0.475f
	}

	// Italian
	private fun applyItalian() {
		// Runs on top of applyExtendedLatinCyrillic and changes the headings, title, dialog,
		// button and a few text ratios. It also writes 14 to BoardLayout.menuGap through the class
		// name, not through BoardLayout.instance.
		if (AppLog.ENABLED) {
			Logger.log("app", "initItalianFor5to3")
		}
		heading1Ratio = 0.782f;
		heading2Ratio = 0.785f;
		heading3Ratio = 0.65f;
		heading4Ratio = 0.7f;
		heading5Ratio = 0.75f
		heading6Ratio = 0.525f

		titleRatio = 0.6f
		dialogRatio = 0.475f
		dialogTitleRatio = 0.575f
		altRatio = 0.5f
		buttonRatio = 0.48f;
		buttonSmallRatio = 0.45f
		// Only IT and PT assign BoardLayout.menuGap, and nothing in this object resets it, so
		// after a switch from IT or PT to another language it stays 14. It is separate from this
		// object's menuGap, which returns menuRatio.
		BoardLayout.menuGap = 14
		lineRatio = 0.525f
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(34)
		subtitleRatio = 0.52f;
		bodyLargeRatio = 0.6f
	}

	// Persian
	private fun applyPersian() {
		// Full set for FA. It differs from applyArabic only in the headings, titleRatio, both
		// spacing ratios, rowGap, labelLargeRatio and bottomLabelRatio, e.g. rowGap 0.555 against
		// 0.55.
		if (AppLog.ENABLED) {
			Logger.log("app", "initPersianFor5to3")
		}
		heading1Ratio = 0.9f
		heading2Ratio = 0.9f
		heading3Ratio = 0.65f
		heading4Ratio = 0.5f
		heading5Ratio = 0.75f
		heading6Ratio = 0.55f

		BoardLayout.instance.setColumnGap(15)

		titleRatio = 0.6f
		dialogRatio = 0.475f
		dialogTitleRatio = 0.55f
		extraRatio = 0.6f
		wideRatio = 0.525f
		narrowRatio = 0.45f
		inputRatio = 0.55f
		spacingRatioN = 0.56f
		spacingRatioO = 0.55f
		panelSmallRatio = 0.45f
		panelLargeRatio = 0.385f
		cardGap = 0.55f;
		panelRatio = 0.55f;
		tabGap = 0.55f
		rowGap = 0.555f
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.45f;
		chipGap = 0.425f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.525f;
		lineSmallRatio = 0.475f;
		lineTinyRatio = 0.475f;

		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(6)

		// Additional modifications
		subtitleRatio = 0.52f
		bodyMediumRatio = 0.5f
		bodyLargeRatio = 0.6f
		bodySmallRatio = 0.525f
		buttonRatio = 0.45f;
		buttonSmallRatio = 0.425f
		menuRatio = 0.525f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f
		smallHeadingRatio = 0.525f;
		altRatio = 0.475f
		listRatio = 0.475f;
		listItemRatio = 0.475f
		footnoteRatio = 0.35f;
		noteRatio = 0.415f
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f
		labelLargeRatio = 0.515f;
		labelMediumRatio = 0.575f;
		labelSmallRatio = 0.475f;
		tabLabelRatio = 0.5f;
		menuItemRatio = 0.45f
		subLabelRatio = 0.425f
		navRatio = 0.45f;
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f;
		toastRatio = 0.55f;
		bottomRatio = 0.5f;
		bottomLabelRatio = 0.55f
		buttonLabelRatio = 0.52f;
		captionLargeRatio = 0.525f
		BoardLayout.instance.setOverlayAlpha(4.0f)
	}

	// Polish
	private fun applyPolish() {
		// Four overrides on the shared Latin set, e.g. heading4 from 0.67 to 0.75 and
		// bodyLargeRatio from 0.85 to 0.5. It makes no BoardLayout call, so the zeros from the
		// shared set stay.
		if (AppLog.ENABLED) {
			Logger.log("app", "initPolishFor5to3")
		}

		heading4Ratio = 0.75f
		subtitleRatio = 0.4125f
		bodyLargeRatio = 0.5f
		bottomRatio = 0.425f
	}


	// Portuguese
	private fun applyPortuguese() {
		// Full set for PT. It differs from applySpanish only in heading3, heading4,
		// bodyLargeRatio, the write of 14 to BoardLayout.menuGap and the overlay alpha call.
		if (AppLog.ENABLED) {
			Logger.log("app", "initPortuFor5to3")
		}

		heading1Ratio = 0.85f;
		heading2Ratio = 0.7f;
		heading3Ratio = 0.715f;
		heading4Ratio = 0.7f;
		heading5Ratio = 0.75f
		heading6Ratio = 0.525f;
		titleRatio = 0.6f
		dialogRatio = 0.475f;
		dialogTitleRatio = 0.575f
		extraRatio = 0.6f
		wideRatio = 0.525f;
		narrowRatio = 0.45f;
		inputRatio = 0.55f
		spacingRatioN = 0.55f;
		spacingRatioO = 0.525f
		tabGap = 0.6f;
		rowGap = 0.525f;
		cardGap = 0.575f
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.5f;
		chipGap = 0.425f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.52f;
		lineSmallRatio = 0.5f
		lineTinyRatio = 0.45f
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(40)
		// Additional modifications
		subtitleRatio = 0.52f
		bodyMediumRatio = 0.55f;
		bodyLargeRatio = 0.6f
		bodySmallRatio = 0.575f
		buttonRatio = 0.5f
		buttonSmallRatio = 0.45f
		menuRatio = 0.575f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f;
		BoardLayout.menuGap = 14
		smallHeadingRatio = 0.575f;
		altRatio = 0.5f
		listRatio = 0.45f;
		listItemRatio = 0.425f;
		footnoteRatio = 0.35f;
		noteRatio = 0.375f;
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f;
		labelLargeRatio = 0.475f;
		labelMediumRatio = 0.525f;
		labelSmallRatio = 0.475f;
		tabLabelRatio = 0.55f
		menuItemRatio = 0.475f
		subLabelRatio = 0.435f
		navRatio = 0.435f
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f;
		toastRatio = 0.55f;
		bottomRatio = 0.525f;
		bottomLabelRatio = 0.55f;
		buttonLabelRatio = 0.5f;
		captionLargeRatio = 0.525f
		// Passes 20.0 here, against 4.0 for AR and FA.
		BoardLayout.instance.setOverlayAlpha(20.0f)
	}

	// Russian (including Ukrainian)
	private fun applyRussian() {
		// Full set shared by RU and UK. The caller applies UK's three changes afterwards, so they
		// must stay after this call.
		if (AppLog.ENABLED) {
			Logger.log("app", "initRussianFor5to3")
		}

		heading1Ratio = 0.85f;
		heading2Ratio = 0.72f;
		heading3Ratio = 0.625f;
		heading4Ratio = 0.7f;
		heading5Ratio = 0.75f;
		heading6Ratio = 0.55f
		titleRatio = 0.525f
		dialogRatio = 0.45f;
		dialogTitleRatio = 0.53f
		extraRatio = 0.6f
		wideRatio = 0.525f;
		narrowRatio = 0.42f;
		inputRatio = 0.55f;
		spacingRatioN = 0.55f
		spacingRatioO = 0.54f
		panelSmallRatio = 0.5f;
		panelLargeRatio = 0.425f;
		cardGap = 0.575f;
		panelRatio = 0.555f
		tabGap = 0.575f
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.5f;
		chipGap = 0.425f
		rowGap = 0.55f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.5f
		lineSmallRatio = 0.45f
		lineTinyRatio = 0.45f
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(40)
		// Additional modifications
		subtitleRatio = 0.425f
		bodyMediumRatio = 0.55f
		bodyLargeRatio = 0.6f
		bodySmallRatio = 0.575f
		buttonRatio = 0.45f
		buttonSmallRatio = 0.44f
		menuRatio = 0.525f
		labelRatio = 0.52f
		tabRatio = 0.45f;
		hintRatio = 0.475f
		smallHeadingRatio = 0.575f;
		altRatio = 0.485f
		listRatio = 0.5f
		listItemRatio = 0.5f;
		footnoteRatio = 0.375f;
		noteRatio = 0.45f;
		tipRatio = 0.475f;
		toolbarRatio = 0.5f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f;
		labelLargeRatio = 0.475f;
		labelMediumRatio = 0.525f;
		labelSmallRatio = 0.475f;
		tabLabelRatio = 0.525f
		menuItemRatio = 0.475f
		subLabelRatio = 0.45f
		navRatio = 0.425f
		navLabelRatio = 0.5f;
		navIconRatio = 0.48f
		toastRatio = 0.525f
		bottomRatio = 0.475f;
		bottomLabelRatio = 0.5f;
		buttonLabelRatio = 0.47f;
		captionLargeRatio = 0.52f
	}

	// Slovenian
	private fun applySlovenian() {
		// On top of the shared Latin set, it raises heading4 from 0.67 to 0.85, lowers
		// bodyLargeRatio to 0.55 and bottomRatio to 0.425, and passes 30 as the minimal gap.
		if (AppLog.ENABLED) {
			Logger.log("app", "initSlovenianFor5to3")
		}
		heading4Ratio = 0.85f
		bodyLargeRatio = 0.55f
		BoardLayout.instance.setMinimalGap(30)

		bottomRatio = 0.425f
	}

	// Spanish
	private fun applySpanish() {
		// Full set for ES with no shared base, and its bodyLargeRatio of 0.55 is the lowest among
		// the full routines.
		if (AppLog.ENABLED) {
			Logger.log("app", "initSpanishFor5to3")
		}

		heading1Ratio = 0.85f;
		heading2Ratio = 0.7f;
		heading3Ratio = 0.8f
		heading4Ratio = 0.625f;
		heading5Ratio = 0.75f
		heading6Ratio = 0.525f
		titleRatio = 0.6f
		dialogRatio = 0.475f;
		dialogTitleRatio = 0.575f
		extraRatio = 0.6f
		wideRatio = 0.525f;
		narrowRatio = 0.45f;
		inputRatio = 0.55f
		spacingRatioN = 0.55f;
		spacingRatioO = 0.525f
		tabGap = 0.6f;
		rowGap = 0.525f;
		cardGap = 0.575f
		dialogGap = 0.525f;
		sheetGap = 0.525f;
		chipRatio = 0.5f;
		chipGap = 0.425f
		primaryRatio = 0.6f;
		secondaryRatio = 0.6f
		bodyRatio = 0.55f;
		tertiaryRatio = 0.6f;
		lineRatio = 0.52f;
		lineSmallRatio = 0.5f
		lineTinyRatio = 0.45f
		BoardLayout.instance.setExtraPadding(0)
		BoardLayout.instance.setMinWidth(0)
		BoardLayout.instance.setMinimalGap(40)
		// Additional modifications
		subtitleRatio = 0.52f
		bodyMediumRatio = 0.55f;
		bodyLargeRatio = 0.55f
		bodySmallRatio = 0.575f
		buttonRatio = 0.5f
		buttonSmallRatio = 0.45f
		menuRatio = 0.575f
		labelRatio = 0.525f
		tabRatio = 0.45f;
		hintRatio = 0.475f;
		smallHeadingRatio = 0.575f;
		altRatio = 0.5f
		listRatio = 0.45f;
		listItemRatio = 0.425f;
		footnoteRatio = 0.35f;
		noteRatio = 0.375f;
		tipRatio = 0.475f;
		toolbarRatio = 0.51f;
		badgeRatio = 0.45f;
		iconChipRatio = 0.475f;
		labelLargeRatio = 0.475f;
		labelMediumRatio = 0.525f;
		labelSmallRatio = 0.475f;
		tabLabelRatio = 0.55f
		menuItemRatio = 0.475f
		subLabelRatio = 0.435f
		navRatio = 0.435f
		navLabelRatio = 0.5f;
		navIconRatio = 0.51f;
		toastRatio = 0.55f;
		bottomRatio = 0.525f;
		bottomLabelRatio = 0.55f;
		buttonLabelRatio = 0.5f;
		captionLargeRatio = 0.525f
	}

// ---------- Getter methods ----------

	fun getDialogGap(): Float = dialogGap

	/**
	 * Each getter returns the current field, so its value changes whenever a language routine or
	 * override rewrites it.
	 */
	fun getCardGap(): Float = cardGap

	/**
	 * sheetGap is private, so this getter is its only read path outside the object, and the same
	 * holds for getChipGap.
	 */
	fun getSheetGap(): Float = sheetGap

	fun getRowGap(): Float = rowGap

	fun getChipGap(): Float = chipGap

	// Gap for tab buttons
	fun getTabGap(): Float = tabGap

	// Base scale value
	fun getBaseScale(): Float = baseScale

	/**
	 * Recomputes from scratch, which also drops any values applyRtlOverrides or
	 * applyArabicOverrides had set. A caller that needs those has to call the override again
	 * afterwards.
	 */
	fun onConfigChanged() {
		applyForCurrentLanguage()
	}

	// ---------- Additional convenience methods ----------

	fun reload() {
		// Has the same effect as onConfigChanged and onLocaleChanged.
		applyForCurrentLanguage()
	}
	// Arabic / Persian common post-processing
	fun applyArabicOverrides() {
		// Reapplies the language first, so after applyRtlOverrides this discards that method's AR
		// and FA values. For AR it yields dialogRatio 0.45 instead of applyArabic's 0.475.
		applyForCurrentLanguage()

		// Other languages get nothing beyond the reapply.
		when (Lang.getCode()) {
			Lang.Language.AR, Lang.Language.FA -> {
				dialogRatio = 0.45f
				dialogTitleRatio = 0.525f
			}
			else -> Unit
		}
	}

	/**
	 * Reads Lang.getCode() at call time, so Lang must already report the new locale or the old
	 * language's ratios are applied again.
	 */
	fun onLocaleChanged() {
		applyForCurrentLanguage()
	}

	// ---------- Scales read under the name of their use ----------

	val buttonFontScale: Float get() = buttonLabelRatio

	/**
	 * Returns menuRatio, a text scale, not BoardLayout.menuGap, which IT and PT set to 14.
	 */
	val menuGap: Float get() = menuRatio

	/**
	 * Follows heading3Ratio, e.g. 0.8 for EN and 0.6 for AR, and after applyRtlOverrides 0.55 for
	 * FA.
	 */
	val congratsRatio: Float get() = heading3Ratio

	// The caption scale, or the base scale while no language has set one
	fun captionRatioOrDefault(): Float = if (captionRatio > 0f) captionRatio else baseScale
}
