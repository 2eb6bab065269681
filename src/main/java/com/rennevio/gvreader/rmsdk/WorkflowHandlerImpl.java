/*
 * Logs each workflow callback at debug level under the class's canonical name and keeps the error
 * messages it receives in a list, in arrival order.
 */
package com.rennevio.gvreader.rmsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WorkflowHandlerImpl implements WorkflowHandler {
    private List<String> errors;

    public WorkflowHandlerImpl() {
        this.errors = new ArrayList<>();
    }


    public void init() {

        // Replaces the list, discarding every error gathered before this call.
        this.errors = new ArrayList<>();
    }


    @Override
    public void onEnd(WorkflowEnum w) {
        Log.d(getClass().getCanonicalName(), "workflow end: " + w);
    }

    @Override
    public void onError(WorkflowEnum w, String message) {
        // Duplicate and null messages are added as given.
        errors.add(message);
        Log.d(getClass().getCanonicalName(), "workflow " + w + " error:" + message);
    }

    @Override
    public void onProgress(WorkflowEnum w, String section, double progress) {
        Log.d(getClass().getCanonicalName(), "workflow " + w + " t\ufffdtulo:" + section + " progreso:" + progress);
    }


    @Override
    public void onFulfillEnd(String s) {
        // Logs an empty message; the argument s is not used.
        Log.d(getClass().getCanonicalName(), "");
    }

    @Override
    public void onUrl(WorkflowEnum w, String message) {
        Log.d(getClass().getCanonicalName(), "workflow " + w + " url: " + message);
    }


}
