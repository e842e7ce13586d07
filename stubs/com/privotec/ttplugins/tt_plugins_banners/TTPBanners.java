// Stand-in marker for the SDK's banners module (outside this repo): its presence stands for an app that bundles it.
package com.privotec.ttplugins.tt_plugins_banners;

public class TTPBanners {
}
