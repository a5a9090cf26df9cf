package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

/** Stand-in for the Play Integrity API's IntegrityManager (see IntegrityManagerFactory). */
public interface IntegrityManager {
    Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request);
}
