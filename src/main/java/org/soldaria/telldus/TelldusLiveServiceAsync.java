/*
 * Runs the single-sensor and all-sensor lookups from TelldusLiveService in an AsyncTask and
 * reports back through a Callback on the UI thread. Each task stores any StringedException in a
 * field during doInBackground. onPostExecute then calls onFinished when the result is non-null,
 * and onFailure with the stored exception otherwise.
 */
package org.soldaria.telldus;

import android.os.AsyncTask;

import java.util.Collection;

import org.soldaria.MatrixEntity;
import org.soldaria.exceptions.StringedException;

public class TelldusLiveServiceAsync {

  public interface Callback<T> {
    void onFinished(T response);
    void onFailure(Exception e);
  }

  public static void getSensor(final int sensorId, final Callback<Sensor> callback) {
    new AsyncTask<Void, Void, Sensor>() {

      private Exception e;

      @Override
      protected Sensor doInBackground(Void... params) {
        Sensor sensor = null;
        try {
          sensor = TelldusLiveService.getSensor(sensorId);
        } catch (StringedException e) {
          this.e = e;
        }
        return sensor;
      }

      @Override
      protected void onPostExecute(Sensor result) {
        // If the service returned null without throwing, onFailure receives a null exception.
        if (result != null) {
          callback.onFinished(result);
        } else {
          callback.onFailure(e);
        }
      }
    }.execute();
  }

  public static void getSensors(final Callback<Collection<MatrixEntity>> callback) {
    new AsyncTask<Void, Void, Collection<MatrixEntity>>() {

      private Exception e;

      @Override
      protected Collection<MatrixEntity> doInBackground(Void... params) {
        Collection<MatrixEntity> sensors = null;
        try {
          sensors = TelldusLiveService.getSensors();
        } catch (StringedException e) {
          this.e = e;
        }
        return sensors;
      }

      @Override
      protected void onPostExecute(Collection<MatrixEntity> result) {
        if (result != null) {
          callback.onFinished(result);
        } else {
          callback.onFailure(e);
        }
      }
    }.execute();
  }
}
