package com.drarelio.api.iminect;

import android.os.AsyncTask;

public abstract class ImiLoaderTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * 执行在线程里面
	 */
	protected abstract int doTask() throws Exception;

	// 初始化
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	// 工作线程
	@Override
	protected Integer doInBackground(Void... params) {
		// A failing task reports -1, as one that returns -1 does; its exception is logged.
		int iResult = -1;
		try {
			iResult = doTask();
		}catch (Exception e){
			ImiLog.e("ImiLoaderTask", "doTask failed", e);
		}
		return iResult;
	}

	// 更新UI
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Needs at least one value; an empty call throws ArrayIndexOutOfBoundsException, and a
		// null element throws on unboxing.
		int progress = values[0];
		switch(progress) {
		case 0: {
			
		}
		break;
		}
	}

	// 结束
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}
}
