package com.zenvatix.engine

/** 纠错强度（Prefs: "weak" / "medium" / "strong"）。 */
enum class CorrectionLevel { WEAK, MEDIUM, STRONG }
