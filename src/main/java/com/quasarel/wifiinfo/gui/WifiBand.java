package com.quasarel.wifiinfo.gui;

/**
 * Package-private, so usable only within com.quasarel.wifiinfo.gui.
 */
enum WifiBand {
    F24GHZ,
    F5GHZ,
    F6GHZ;

}
