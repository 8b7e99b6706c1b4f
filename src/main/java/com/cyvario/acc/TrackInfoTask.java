package com.cyvario.acc;

import android.os.AsyncTask;

//A track-info lookup (stream status or tags); a screen keeps the running one in a field to cancel it. A cancelled task delivers nothing.
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
