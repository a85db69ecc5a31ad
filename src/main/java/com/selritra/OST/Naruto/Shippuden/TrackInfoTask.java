package com.selritra.OST.Naruto.Shippuden;

import android.os.AsyncTask;

/**
 * The common type of the screen's track info lookups (tag readers and the Shoutcast status
 * query), so that one field holds whichever runs and cancels it with cancel(true).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
