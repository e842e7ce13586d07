// Stand-in for the SDK core's open-ads service interface.
package com.privotec.ttplugins.ttpcore.interfaces;

public interface OpenAds {
}
