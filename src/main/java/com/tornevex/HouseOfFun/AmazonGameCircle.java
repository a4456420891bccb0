/*
 * Provides static entry points whose bodies are all empty, so every call returns at once with no
 * effect.
 */
package com.tornevex.HouseOfFun;

/** Mock for AmazonGameCircle class */
public class AmazonGameCircle
{
	public static void Init()
	{
	}

	public static void Pause()
	{
	}

	public static void SubmitScore(int app_score)
	{
	}

	public static void openGameCircle()
	{
	}

	public static void GameCircleEarnAchievment()
	{
	}
}
