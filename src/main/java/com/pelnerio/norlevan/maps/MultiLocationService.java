/*
 * Runs a primary location service plus, in some builds, a fallback of the other provider, with
 * both reporting to one ServiceResultListener. A valid primary result goes to the primary's
 * waiters. An invalid one starts the fallback, whose valid coordinates are then sent to the
 * primary's waiters, and if that also fails every waiter gets an error. Reverse geocoding is
 * routed to whichever service matches the requested provider.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;

import com.pelnerio.norlevan.im.ImAttachmentHelper;

import org.norlevan.ngn.NgnProject;

/**
 * MultiLocatioinService 代表的是多实现的定位管理类
 */
public class MultiLocationService extends LocationService {

	/*
	* 多实现定位的标志位*/
	boolean fallbackActive = false;

	//定位得到的结果通过ServiceResultListener接口的回调方法来得到
	private final ServiceResultListener listener = new ServiceResultListener() {
		@Override
		public void onLocationResult(Object location, String serviceName, String province, String city, String streetAddr) {
			LocationService.log("MultiLocationServices @onLocationResult: serviceName:" + serviceName +
					", current service name = " + service.sourceName + ", " + fallbackActive +
					", " + (fallbackService != null? fallbackService.sourceName: ""));
			if (service.sourceName.equals(serviceName)) {
				LocationService.log("MultiLocationServices @onLocationResult: serviceName = "
						+ serviceName + " isValidLocation ? " + service.isValidLocation(location));
				if (service.isValidLocation(location)) {
					service.notifyLocationEvent(location, province, city, streetAddr);
				} else {
					if (fallbackService != null) {
						fallbackActive = true;
						fallbackService.start();
						fallbackService.getCurrentLocation();
					} else {
						service.notifyLocationEvent(null, province, city, streetAddr);
					}
				}
			} else if (fallbackActive && fallbackService.sourceName.equals(serviceName)) {
				LocationService.log("MultiLocationServices @onLocationResult: serviceName = "
						+ serviceName + " isValidLocation ? " + fallbackService.isValidLocation(location));

				fallbackActive = false;
				fallbackService.unregisterListener(false);
				if (fallbackService.isValidLocation(location)) {
					synchronized (service.requests) {
						// Walking backwards keeps removal of index i from shifting entries not yet
						// visited; an index that has disappeared is skipped.
						for (int i = service.requests.size() - 1; i >= 0; i--) {
							AbstractLocationService.LocationWaiter r = null;
							try {
								r = service.requests.get(i);
							} catch (ArrayIndexOutOfBoundsException e) {
								continue;
							}
							if (!r.viewingMap) {
								service.requests.remove(i);
							}
							// Waiters keep the primary's tags and callbacks but receive the
							// fallback's coordinates and address.
							fallbackService.sendLocation(r.tag,
									fallbackService.getLatitude(location), fallbackService.getLongitude(location),
									province, city, streetAddr, r.callback);
						}
					}
				} else {
					service.notifyLocationEvent(null, province, city, streetAddr);
				}
			}
		}
	};

	/**
	 * Fallback choice: none in single-service builds; Google when the primary is not Google and
	 * Play Services are available outside the listed builds; Baidu whenever the primary is Google.
	 */
	public MultiLocationService(Context context, boolean useGoogleService) {
		//构造函数
		super(context, useGoogleService);
		service.setListener(listener);
		if (NgnProject.isSingleServiceBuild()) {
			LocationService.log("MultiLocationServices >>>>>>> We don't support multiple location services for this version!!!");
			return;
		} else if (!useGoogle) {
			//初始化使用百度定位的服务
			if (ImAttachmentHelper.checkPlayServices(context) && !NgnProject.isCcsBuild()
					&& !NgnProject.isCsiBuild() && !NgnProject.isCgnBuild()
					&& !NgnProject.isCustomBuild()) {
				//如果支持googleplay，则启动谷歌服务
				fallbackService = new GoogleLocationService(context);
			}
		} else {
			//其他情况启动百度定位的服务
			fallbackService = new BaiduLocationService(context);
		}

		if (fallbackService != null) {
			fallbackService.setListener(listener);
		}
	}

	@Override
	public void stopLocating() {
		super.stopLocating();
	}

	@Override
	public void setTracking(boolean enabled) {
		super.setTracking(enabled);
	}

	public void getAddressFromLocation(boolean fromGoogleAddress, Object location, AddressCallback cb) {
		LocationService.log("MultiLocationServices @getAdressFromLocation: useGoogleAsMainService ? " + useGoogle + " isGG ? " + fromGoogleAddress);
		// Example: with useGoogle true and fromGoogleAddress false, the request goes to the
		// fallback, or to onNoLocation when there is none.
		if (fromGoogleAddress && useGoogle || !fromGoogleAddress && !useGoogle) {
			service.requestReverseGeocode(location, cb);
		} else if (fallbackService != null
				&& (useGoogle && !fromGoogleAddress || !useGoogle && fromGoogleAddress)) {
			fallbackService.requestReverseGeocode(location, cb);
		} else {
			cb.onNoLocation();
		}
	}

	/**
	 * Stays null when the build or device allows no second provider; every use checks for that.
	 */
	private AbstractLocationService fallbackService;

	/**
	 * Both services report here, and the serviceName argument tells the listener which one
	 * produced the result.
	 */
	public interface ServiceResultListener {
		/**
		 * Callback from one location service. It applies same protocol as {link LocationListener#onLocationFound}
		 */
		public void onLocationResult(Object location, String serviceName, String province, String city, String streetAddr);
	}
}
