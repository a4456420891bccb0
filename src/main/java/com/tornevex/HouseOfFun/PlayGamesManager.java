/*
 * Offers a static Play Games surface (sign-in, player ID, cloud metadata, stats and achievements)
 * through methods that return immediately and change nothing. Callers get no sign-in, no saved or
 * loaded data and no achievement updates. IsAuthenticated always reports false, so code that
 * checks it takes the signed-out path. Every SubmitStat method except
 * SubmitStatPlayerLevelCompleted has two overloads, with and without an achievement ID, and both
 * behave the same.
 */
package com.tornevex.HouseOfFun;

public class PlayGamesManager
{
    public static void Initialize() {
        return;
    }

    public static void GetAuthToken() {
        return;
    }

    public static void SignIn() {
        return;
    }

    public static void OpenPlayGamesSettings() {
    }

    /**
     * Fixed at false whatever SignIn was called with, since SignIn records nothing.
     */
    public static boolean IsAuthenticated() {
        return false;
    }

    public static void GetPlayerId() {
        return;
    }

    public static void LoadMetadataFromCloud() {
        return;
    }

    public static void ClearCloudMetadata() {
        return;
    }

    /**
     * The data argument is discarded, and LoadMetadataFromCloud delivers nothing back.
     */
    public static void SaveMetadataToCloud(String data) {
        return;
    }

    public static void SubmitStatTotalSpin() {
        return;
    }

    public static void SubmitStatTotalSpin(int achievementId) {
        return;
    }

    public static void SubmitStatAlbumCompleted() {
        return;
    }

    public static void SubmitStatAlbumCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatDailyGiftClaimed() {
        return;
    }

    public static void SubmitStatDailyGiftClaimed(int achievementId) {
        return;
    }

    public static void SubmitStatScapeCompleted() {
        return;
    }

    public static void SubmitStatScapeCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatDailyMissionCompleted() {
        return;
    }

    public static void SubmitStatDailyMissionCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatFreeSpins() {
        return;
    }

    public static void SubmitStatFreeSpins(int achievementId) {
        return;
    }

    public static void SubmitStatBonusGameCompleted() {
        return;
    }

    public static void SubmitStatBonusGameCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatFaceOffCompleted() {
        return;
    }

    public static void SubmitStatFaceOffCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatEmilyCompleted() {
        return;
    }

    public static void SubmitStatEmilyCompleted(int achievementId) {
        return;
    }

    public static void SubmitStatPlayerLevelCompleted(int level) {
        return;
    }

    /**
     * Arguments are ignored; no progress is kept between calls, so ResetIncrementalAchievements
     * has nothing to reset.
     */
    public static void IncrementAchievement(String achievementID, int progress) {
        return;
    }

    public static void UnlockAchievement(String achievementID) {
        return;
    }

    public static void ShowAchievements() {
        return;
    }

    public static void LoadAchievementsStatus() {
        return;
    }

    public static void ResetIncrementalAchievements() {
        return;
    }
}
