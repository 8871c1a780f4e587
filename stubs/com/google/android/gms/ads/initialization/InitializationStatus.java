// Stand-in for the ad SDK's initialisation status, which no package registry here serves.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
