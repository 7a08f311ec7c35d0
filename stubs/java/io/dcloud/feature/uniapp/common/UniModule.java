// Stand-in for the DCloud uni-app plug-in module base (host service): holds the host instance
// whose context the module uses; the host forwards activity results to onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {

    /** Set by the host (or a test) before JS methods are called. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
