// Stand-in marker for the SDK's interstitials module (outside this repo): its presence stands for an app that bundles it.
package com.privotec.ttplugins.tt_plugins_interstitials;

public class TTPInterstitialImpl {
}
