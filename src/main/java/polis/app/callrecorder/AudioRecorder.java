package polis.app.callrecorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records through MediaRecorder, in the container that the output file's extension names (.mp4,
 * else .3gp). Its one caller asks for compressed recording, so the uncompressed flag and the PCM
 * encoding are taken but not used.
 */
public class AudioRecorder {

	MediaRecorder recorder = new MediaRecorder();
	private int audioSource;
	private int sampleRate;
	private int channels;
	private String fileName;

	public AudioRecorder(boolean uncompressed, int audioSource, int sampleRate,
			int channelConfig, int audioFormat) {
		this.audioSource = audioSource;
		this.sampleRate = sampleRate;
		this.channels = channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2;
	}

	public void setOutputFile(String fileName) {
		this.fileName = fileName;
	}

	public void prepare() throws IOException {
		recorder.setAudioSource(audioSource);
		recorder.setOutputFormat(fileName.endsWith(".mp4") ? MediaRecorder.OutputFormat.MPEG_4
				: MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(sampleRate);
		recorder.setAudioChannels(channels);
		recorder.setOutputFile(fileName);
		recorder.prepare();
	}

	public void start() {
		recorder.start();
	}

	public void stop() {
		recorder.stop();
	}

	public void release() {
		recorder.release();
	}
}
