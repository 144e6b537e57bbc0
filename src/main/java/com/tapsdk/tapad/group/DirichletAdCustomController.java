package com.tapsdk.tapad.group;

import com.tapsdk.tapad.TapAdCustomController;

/**
 * The custom controller the app passes in DirichletAdConfig; ConfigManager hands it to the
 * platform layer as its TapAdCustomController.
 */
public interface DirichletAdCustomController extends TapAdCustomController {
}
