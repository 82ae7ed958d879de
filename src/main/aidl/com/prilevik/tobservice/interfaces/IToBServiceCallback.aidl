package com.prilevik.tobservice.interfaces;

import android.os.Bundle;

/** Receives a result that the service sends later, e.g. the markers it detects. */
oneway interface IToBServiceCallback {
    void onResult(in Bundle result);
}
