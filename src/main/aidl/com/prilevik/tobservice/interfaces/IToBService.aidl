package com.prilevik.tobservice.interfaces;

import android.os.Bundle;

/**
 * The ToB system service's binder: each call carries a request Bundle (MessageConstant METHOD,
 * TYPE, DATA, VALUE_TAG) and returns the response Bundle. Results that come later are sent to an
 * IToBServiceCallback binder that the request carries.
 */
interface IToBService {
    Bundle call(in Bundle request);
}
