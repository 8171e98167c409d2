package com.miratra;

/**
 * 进度回调, 如果回调函数返回false, 则中断
 *
 */
public interface ProgressCallback
{
	/**
	 * Gets bytes done and bytes expected; return false to cancel.
	 */
	public boolean shouldContinue(int cur, int total);
};
