/*
 * Exercises media questions (recorded audio, captured video, browsed files, photos, signatures and
 * rated videos) and the standalone player screen under Robolectric. Files are copied from stub
 * media into the app's external files directory, handed back as activity results, and checked by
 * the uploaded name and base64 bytes in the responses. A shadow create listener, set before each
 * test, collects every MediaPlayer made, so a test can find the started or newest one.
 * ShadowMediaPlayer needs media info registered for a data source before it will play it, which
 * playable and the explicit addMediaInfo calls provide.
 */
package com.norvabex.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvabex.androidsdk.Utilities.FileUtilities;
import com.norvabex.androidsdk.widgets.SignatureCanvas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends SdkTestBase {
	/**
	 * Filled in creation order by the create listener, so the last item is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void watchPlayers() {
		// Set before each test, so players made during activity setup are caught as well.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private TakeSurvey start(String surveyID) {
		return startSurvey("1008", "key-1008", surveyID);
	}

	/** A file as the recorder, camera or picker app would leave it: a copy of a stub media file. */
	private static File made(String media, String name) throws Exception {
		// Files go into a "made" folder under the app's external files directory.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("made"), name);
		// REPLACE_EXISTING lets the same name be made again without failing.
		Files.copy(new File("stubs/media", media).toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	private static void playable(String path) {
		// Registers a 1000 ms duration and no preparation delay for the path, so the shadow player
		// can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void assertUploaded(JSONObject answer, String name, File file) throws Exception {
		assertEquals(name, answer.getString("text"));
		// The answer's text must be the name, and the base64 binaryData must decode to the file's
		// exact bytes.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.decode(answer.getString("binaryData"), Base64.DEFAULT));
	}

	@Test
	public void aRecordedAudioPlaysAndIsUploaded() throws Exception {
		// Survey 134 asks for a recorded audio answer.
		TakeSurvey survey = start("134");
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		survey.findViewById(R.id.btnCapture).performClick();
		// The capture button starts the system sound recorder for a result.
		Intent record = shadowOf(survey).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.getAction());
		File memo = made("tone.wav", "memo.3gp");
		Uri uri = Uri.fromFile(memo);
		// Pause and resume around the result, as when returning from the recorder app.
		surveyScreen.pause();
		shadowOf(survey).receiveResult(record, Activity.RESULT_OK, new Intent().setData(uri));
		surveyScreen.resume();
		assertEquals(View.VISIBLE, survey.findViewById(R.id.filePreview).getVisibility());

		// Both the URI string and the plain path are registered, so the player can open whichever
		// form it is given.
		playable(uri.toString());
		playable(memo.getPath());
		survey.findViewById(R.id.btnPlayAudio).performClick();
		waitFor(survey::isAudioStarted);
		// Several players may exist, so the one in the STARTED state is taken.
		MediaPlayer player = players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)
				.findFirst().get();
		survey.findViewById(R.id.btnPauseAudio).performClick();
		assertFalse(player.isPlaying());
		survey.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player.isPlaying());
		survey.findViewById(R.id.btnStopAudio).performClick();
		// Stop leaves the player in the END state, which follows a release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		next(survey);
		// The upload is named memo.amr, not the file's own memo.3gp, but carries the same bytes.
		assertUploaded(responses().getJSONObject(0), "memo.amr", memo);
	}

	@Test
	public void aVideoRecordedWithVideoCaptureIsPlayedAndUploaded() throws Exception {
		// In survey 135, capture goes through the VideoCapture screen rather than straight to the
		// camera.
		TakeSurvey survey = start("135");
		survey.findViewById(R.id.btnCapture).performClick();
		Intent captureIntent = shadowOf(survey).getNextStartedActivityForResult().intent;
		assertEquals(VideoCapture.class.getName(), captureIntent.getComponent().getClassName());

		// Built with the same intent, VideoCapture starts the camera for a result on setup.
		VideoCapture capture = Robolectric.buildActivity(VideoCapture.class, captureIntent).setup().get();
		Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		File video = made("clip.mp4", "kitchen.mp4");
		// After the camera result, VideoCapture finishes with RESULT_OK.
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The survey is handed VideoCapture's result intent, as the system would deliver it.
		shadowOf(survey).receiveResult(captureIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

		survey.findViewById(R.id.btnPlayVideo).performClick();
		Intent play = shadowOf(survey).getNextStartedActivity();
		// Play opens AudioVideoPlayer as a local video with the file's URI as its path.
		assertEquals(AudioVideoPlayer.LOCAL_VIDEO, play.getIntExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, 0));
		assertEquals(Uri.fromFile(video).toString(), play.getStringExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH));

		next(survey);
		assertUploaded(responses().getJSONObject(0), "kitchen.mp4", video);
	}

	@Test
	public void thePlayerPlaysPausesAndStopsAVideo() throws Exception {
		Uri video = Uri.fromFile(made("clip.mp4", "clip.mp4"));
		// Registered by context and URI with a 2000 ms duration, matching how the player is given
		// the video.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioVideoPlayer.class)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_VIDEO)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, video.toString());
		AudioVideoPlayer screen = Robolectric.buildActivity(AudioVideoPlayer.class, intent).setup().get();
		SurfaceView surface = screen.findViewById(R.id.surface);
		// The surface callbacks are fired by hand, and the newest player is taken after them.
		shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(surface.getHolder()));
		MediaPlayer player = players.get(players.size() - 1);
		// Firing prepared and a video size brings the player to the state where playback must be
		// running.
		shadowOf(player).invokePreparedListener();
		screen.onVideoSizeChanged(player, 32, 32);
		assertTrue(player.isPlaying());
		screen.findViewById(R.id.btnPauseAudio).performClick();
		assertFalse(player.isPlaying());
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player.isPlaying());
		screen.findViewById(R.id.btnStopAudio).performClick();
		// Stop ends the player screen itself.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thePlayerPlaysAnAudioFile() throws Exception {
		String path = made("tone.wav", "tone.wav").getAbsolutePath();
		playable(path);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioVideoPlayer.class)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_AUDIO)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, path);
		ActivityController<AudioVideoPlayer> controller = Robolectric.buildActivity(AudioVideoPlayer.class, intent).setup();
		AudioVideoPlayer screen = controller.get();
		// Audio starts on setup without a button press, and the status text says so.
		assertTrue(players.get(players.size() - 1).isPlaying());
		assertEquals(screen.getString(R.string.playing_audio), ((TextView) screen.findViewById(R.id.txtPlayStatus)).getText().toString());

		// Back from the background the player is gone: pause does nothing and play starts anew.
		controller.pause().resume();
		// After the pause and resume, pause has no player to act on, and play must start a new one
		// that is playing.
		screen.findViewById(R.id.btnPauseAudio).performClick();
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	/** Picks the file with the section's browse button, as the picker app would hand it back. */
	private static void browse(TakeSurvey survey, Uri file) {
		survey.findViewById(R.id.btnBrowse).performClick();
		// The chooser is answered directly with the file in its data, skipping any picker.
		Intent chooser = shadowOf(survey).getNextStartedActivityForResult().intent;
		shadowOf(survey).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
	}

	@Test
	public void aFileReadInShortPiecesIsUploadedWhole() throws Exception {
		TakeSurvey survey = start("135");
		File video = made("clip.mp4", "short.mp4");
		byte[] bytes = Files.readAllBytes(video.toPath());
		// A content stream may hand over fewer bytes than asked for before its end.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.fromFile(video),
				() -> new FilterInputStream(new ByteArrayInputStream(bytes)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Each read is capped at 1000 bytes, so the upload must keep reading until
						// end of stream to send the whole file.
						return super.read(b, off, Math.min(len, 1000));
					}
				});
		browse(survey, Uri.fromFile(video));
		next(survey);
		assertUploaded(responses().getJSONObject(0), "short.mp4", video);
	}

	@Test
	public void anUploadWithReadOnlyStorageStaysWithItsMessage() throws Exception {
		TakeSurvey survey = start("135");
		browse(survey, Uri.fromFile(made("clip.mp4", "kept.mp4")));
		// Storage is set read-only after the file is picked, so only the submit step runs into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		next(survey);
		// The no-write toast appears while the screen stays open and no submit request goes out.
		waitFor(() -> survey.getString(R.string.toast_no_write_acces).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(survey.isFinishing());
		assertTrue(server.requests("norvabex.surveyswipe.submit").isEmpty());
	}

	@Test
	public void picturesAreChosenOrTakenShownAndUploaded() throws Exception {
		// Survey 136 has a camera page and then an image browse page.
		TakeSurvey survey = start("136");
		survey.findViewById(R.id.btnCapture).performClick();
		Intent cancelled = shadowOf(survey).getNextStartedActivityForResult().intent;
		// A cancelled result with no data leaves the section unanswered.
		shadowOf(survey).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));

		survey.findViewById(R.id.btnCapture).performClick();
		Intent camera = shadowOf(survey).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the output URI the survey supplies. The test writes the picture
		// there and returns no data, as camera apps do when given an output.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		Files.copy(new File("stubs/media/answer1.png").toPath(), photo.toPath());
		shadowOf(survey).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((BitmapDrawable) ((ImageView) survey.findViewById(R.id.ethnoPreview)).getDrawable()).getBitmap());
		next(survey);
		assertEquals("2 of 2", title(survey));

		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		survey.findViewById(R.id.btnBrowse).performClick();
		Intent chooser = shadowOf(survey).getNextStartedActivityForResult().intent;
		// The chooser wraps the real pick intent in EXTRA_INTENT, and its type limits the pick to
		// images.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
		File breakfast = made("answer2.png", "breakfast.png");
		shadowOf(survey).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(breakfast)));
		next(survey);
		JSONArray responses = responses();
		// The photo is uploaded under its output file's name.
		assertUploaded(responses.getJSONObject(0), photo.getName(), photo);
		assertUploaded(responses.getJSONObject(1), "breakfast.png", breakfast);
	}

	private static void stroke(View canvas, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Press at y 20, move through the midpoint at y 60, lift at y 30: a bent line made with a
		// single move.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 60, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 30, 0));
	}

	@Test
	public void aSignatureIsDrawnClearedDrawnAgainAndUploadedAsJpeg() throws Exception {
		TakeSurvey survey = start("137");
		// Survey 137 asks for a required signature.
		SignatureCanvas canvas = survey.findViewById(R.id.signatureCanvas);
		stroke(canvas, 10, 120);
		// Clear wipes the first stroke, so the next that follows must reject the empty canvas.
		survey.findViewById(R.id.btnClear).performClick();
		next(survey);
		assertEquals(survey.getString(R.string.error_section_not_answered), error(survey));
		stroke(canvas, 20, 150);
		next(survey);
		JSONObject answer = responses().getJSONObject(0);
		// The signature is sent as Signature_3711.jpg.
		assertEquals("Signature_3711.jpg", answer.getString("text"));
		byte[] jpeg = Base64.decode(answer.getString("binaryData"), Base64.DEFAULT);
		// The bytes must begin with FF D8, the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void aClearedOptionalSignatureIsNotSent() throws Exception {
		// Survey 152 has an optional signature page followed by a comment page.
		TakeSurvey survey = start("152");
		stroke(survey.findViewById(R.id.signatureCanvas), 10, 120);
		next(survey);
		back(survey);
		// Clearing after a saved signature removes it, so nothing is sent for that page.
		survey.findViewById(R.id.btnClear).performClick();
		next(survey);
		type(survey, R.id.commentEdit, "Nice stay");
		next(survey);
		JSONArray responses = responses();
		// Only the comment is sent.
		assertEquals(1, responses.length());
		assertEquals("Nice stay", responses.getJSONObject(0).getString("text"));
	}

	private static void rate(Activity survey, int progress) {
		SeekBar slider = survey.findViewById(R.id.frequency_slider);
		// Sends the start, change and stop callbacks in the order a user drag would.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		slider.setProgress(progress);
		listener.onStopTrackingTouch(slider);
	}

	@Test
	public void theRatedVideoIsDownloadedOnceAndItsRatingsSubmitted() throws Exception {
		// Survey 138 downloads its video into the VIDEO directory before it is rated.
		TakeSurvey survey = start("138");
		File local = new File(FileUtilities.getDirectoryLocation(survey, "VIDEO"), "clip.mp4");
		// Waits until the local copy reaches the stub's full length, then checks it was fetched
		// only once.
		waitFor(() -> local.length() == new File("stubs/media/clip.mp4").length());
		assertEquals(1, server.fileRequests().stream().filter("/media/clip.mp4"::equals).count());

		next(survey);
		// With no rating made, the generic validation message is shown.
		assertEquals(survey.getString(R.string.generaliz_validation_msg), error(survey));
		VideoView video = survey.findViewById(R.id.video_view);
		assertTrue(video.isPlaying());
		// Seeking to 4000 ms means the rating below is stamped at 4 seconds.
		video.seekTo(4000);
		rate(survey, 75);
		// Progress 75 shows as "8" and is sent as rating 8.0.
		assertEquals("8", ((TextView) survey.findViewById(R.id.selectedText)).getText().toString());
		next(survey);
		JSONObject answer = responses().getJSONObject(0);
		assertEquals(38111, answer.getLong("answerID"));
		// spTubepulse holds JSON as text, parsed again to reach the first ratingMap entry.
		JSONObject rating = new JSONObject(answer.getString("spTubepulse")).getJSONArray("ratingMap").getJSONObject(0);
		assertEquals(4.0, rating.getDouble("seconds"), 0);
		assertEquals(8.0, rating.getDouble("rating"), 0);
	}

	@Test
	public void aVideoIsRatedOnItsOwnAnswersAndTheRatingComesBack() throws Exception {
		// Survey 155 rates its video on labelled answers.
		TakeSurvey survey = start("155");
		VideoView video = survey.findViewById(R.id.video_view);
		waitFor(video::isPlaying);
		rate(survey, 99);
		// Progress 99 shows the label "Great", which is sent as rating 2.0.
		assertEquals("Great", ((TextView) survey.findViewById(R.id.selectedText)).getText().toString());
		next(survey);
		back(survey);
		// On return, the earlier rating shows again in the rating answer text.
		assertEquals("Great", ((TextView) survey.findViewById(R.id.ratingAnswer)).getText().toString());
		next(survey);
		next(survey);
		JSONObject rating = new JSONObject(responses().getJSONObject(0).getString("spTubepulse"))
				.getJSONArray("ratingMap").getJSONObject(0);
		assertEquals(2.0, rating.getDouble("rating"), 0);
	}

	@Test
	public void eachRatingOfTheCommentedVideoAsksForAComment() throws Exception {
		TakeSurvey survey = start("139");
		((VideoView) survey.findViewById(R.id.video_view)).seekTo(2000);
		// After a seek to 2000 ms, a rating opens a comment dialog.
		rate(survey, 15);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Done with an empty comment shows the enter-comment toast and keeps the dialog open.
		dialog.findViewById(R.id.done).performClick();
		assertEquals(survey.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.comment)).setText("Loved the music");
		dialog.findViewById(R.id.done).performClick();
		assertFalse(dialog.isShowing());
		next(survey);
		JSONObject rating = new JSONObject(responses().getJSONObject(0).getString("spTubepulse"))
				.getJSONArray("ratingMap").getJSONObject(0);
		// The comment is stored on the same ratingMap entry as its rating.
		assertEquals("Loved the music", rating.getString("comment"));
		assertEquals(2.0, rating.getDouble("rating"), 0);
	}
}
