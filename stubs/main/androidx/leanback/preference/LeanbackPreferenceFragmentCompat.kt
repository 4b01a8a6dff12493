// Stand-in for androidx.leanback:leanback-preference, which no registry here serves: the
// settings screen's base class, on the served androidx.preference without the Leanback styling.
package androidx.leanback.preference

import androidx.preference.PreferenceFragmentCompat

abstract class LeanbackPreferenceFragmentCompat : PreferenceFragmentCompat()
