/*
 * Abstract Service with no members; stopBackgroundTracking stops it by class.
 */
package app.tracking;

import android.app.Service;

abstract public class TrackingService extends Service {

}
