package com.dalvitix.dev18.hebrewaudiobible;

import android.os.AsyncTask;

/**
 * A track-info fetch running while the activity's "getting track info" dialog shows; cancelling
 * the dialog cancels it. Its result reaches the listener only when it was not cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
