/*
 * Stand-in for the Gensee SDK's ChatResource (no registry serves that SDK): the SDK loads its chat
 * resources here; this project has none to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
