/*
 * Stand-in for the Cocos2d-x engine's GL view (outside code): a plain GLSurfaceView with no
 * renderer, so the game's activity has its view to show.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
