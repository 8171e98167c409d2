/*
 * Lists relative asset paths. GameActivity.checkNeedCopyAssets tests each requiredAssetPaths entry
 * under the resource path, and extendedAssetPaths repeats those five entries and adds four image
 * files.
 */
package com.game;

public class AssetPaths {
    public final static String[] requiredAssetPaths =
    {
        "Config",
        "users/server.json",
        "Script/Script.pkg",
        "Assets/Assets.pkg",
        "misc",
    };

    public final static String[] extendedAssetPaths =
    {
        "Config",
        "users/server.json",
        "Script/Script.pkg",
        "Assets/Assets.pkg",
        "misc",

        "Default.png",
        "Default.jpg",
        "gamelogo.png",
        "firstwelcome.png",
    };
}
