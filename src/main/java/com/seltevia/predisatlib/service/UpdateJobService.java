/*
 * Acts as the job that ScheduleUtil registers with the dispatcher; each run starts UpdateService
 * and finishes at once.
 */
package com.seltevia.predisatlib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Debug;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters job) {
		Context c = App.getAppContext();
		Debug.d("UpdateJobService.onStartJob");
		c.startService(new Intent(c, UpdateService.class));
		// UpdateService runs on its own, so the dispatcher does not track it.
		return false; // Allow the system to think the job is complete
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		Debug.d("UpdateJobService.onStopJob");
		// Returning false asks the dispatcher not to retry this stopped run.
		return false;
	}
}
