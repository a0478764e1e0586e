/*
 * Forwards presenter calls straight to the status page view, unchanged. The view comes in through
 * the constructor and must be non-null before either method is called.
 */
package com.lorravan.smartdiaper.presenter;

import com.lorravan.smartdiaper.data.local.model.Sensor;
import com.lorravan.smartdiaper.ui.status.IStatusPageView;

public class StatusPagePresenterCompl implements IStatusPagePresenter {
    IStatusPageView iStatusPageView;

    public StatusPagePresenterCompl(IStatusPageView iStatusPageView) {
        this.iStatusPageView = iStatusPageView;
    }

    @Override
    public void setFaceLevel(StatusLevel threatLevel) {
        iStatusPageView.onChangeFaceLevel(threatLevel);
    }

    @Override
    public void updateData(Sensor data) {
        iStatusPageView.onUpdateData(data);
    }

}
