/*
 * Contract for pushing a face level and sensor data to the status page.
 */
package com.lorravan.smartdiaper.presenter;

import com.lorravan.smartdiaper.data.local.model.Sensor;

public interface IStatusPagePresenter {
    void setFaceLevel(StatusLevel threatLevel);

    void updateData(Sensor data);
}
