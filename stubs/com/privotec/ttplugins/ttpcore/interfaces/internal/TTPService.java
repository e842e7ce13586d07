// Stand-in for the SDK core's service interface.
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
