package com.taptap.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the share service: hands the title, text and footer image links to the system's
// share action. share returns 0 once it started, 1 with no text to share, 2 when nothing can
// take the share.
public final class TapTapShareBuilder {
    private String title = "";
    private String contents = "";
    private final List<Uri> footerImageUrls = new ArrayList<>();

    public TapTapShareBuilder addTitle(String title) {
        this.title = title;
        return this;
    }

    public TapTapShareBuilder addContents(String contents) {
        this.contents = contents;
        return this;
    }

    public TapTapShareBuilder addFooterImageUrls(List<Uri> urls) {
        footerImageUrls.addAll(urls);
        return this;
    }

    public TapTapShareBuilder build() {
        return this;
    }

    public int share(Activity activity) {
        if (contents == null || contents.isEmpty()) return 1;
        StringBuilder text = new StringBuilder(contents);
        for (Uri url : footerImageUrls) text.append('\n').append(url);
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, title)
            .putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException error) {
            return 2;
        }
    }
}
