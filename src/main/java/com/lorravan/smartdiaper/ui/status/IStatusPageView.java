/*
 * Callbacks a status page receives for new sensor data and face-level changes.
 */
package com.lorravan.smartdiaper.ui.status;

import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.presenter.StatusLevel;

public interface IStatusPageView {
    void onUpdateData(Sensor data);
    void onChangeFaceLevel(StatusLevel status);
}
