package com.milevo.christmaswhitemp3offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

// Reads the tags of an asset file; the task closes the descriptor it is given.
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        try (AssetFileDescriptor fd = fds[0]; InputStream in = fd.createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            return null;
        }
    }
}
