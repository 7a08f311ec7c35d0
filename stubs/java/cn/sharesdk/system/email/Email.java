// Stand-in for ShareSDK's e-mail platform: hands the text on to the device's mail app
// (ACTION_SENDTO mailto:, else ACTION_SEND) and reports onComplete.
package cn.sharesdk.system.email;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {
    public static final String NAME = "Email";

    public Email(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isClientValid() {
        return true;
    }

    @Override
    protected Throwable doShare(ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
        intent.putExtra(Intent.EXTRA_TEXT, params.text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return null;
    }
}
