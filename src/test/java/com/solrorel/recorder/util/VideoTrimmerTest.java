/*
 * Plain JUnit tests of VideoTrimmer.trim on a copy of the bundled test video in a temporary
 * folder. seconds() reopens each output with mp4parser's MovieCreator and checks the first track's
 * sample count and that no sample is empty. It then returns the track's length in seconds.
 */
package com.solrorel.recorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VideoTrimmerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The test video: 4 s at 10 frames a second, a key frame each second. */
    static File testVideo(File dir) throws IOException {
        File video = new File(dir, "video.mp4");
        // Files.copy without options throws if the file already exists. Each test has its own
        // fresh TemporaryFolder, so this copy never collides.
        Files.copy(VideoTrimmerTest.class.getResourceAsStream("/video.mp4"), video.toPath());
        return video;
    }

    /** The duration of an MP4's first track, in seconds, after checking that it holds a sample each frame. */
    public static double seconds(File mp4, int frames) throws IOException {
        Track track = MovieCreator.build(mp4.getAbsolutePath()).getTracks().get(0);
        assertEquals(frames, track.getSamples().size());
        for (Sample sample : track.getSamples()) {
            assertTrue(sample.getSize() > 0);
        }
        // Track duration is counted in timescale units, so dividing by the timescale gives
        // seconds; for example, 20 frames at 10 a second give 2.0.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    @Test
    public void theCutStartsAtTheKeyFrameBeforeTheStart() throws IOException {
        // newFile creates the output file empty, so trim has to write over a file that already
        // exists.
        File output = folder.newFile("cut.mp4");
        // Trace: the start of 1.5 s moves back to the key frame at 1 s, so 1 s to 3 s is kept: 20
        // frames, or 2.0 s.
        VideoTrimmer.trim(testVideo(folder.getRoot()), output, 1.5, 3);
        assertEquals(2.0, seconds(output, 20), 0.01);
    }

    @Test
    public void aCutShorterThanTwoSecondsKeepsItsFrames() throws IOException {
        File output = folder.newFile("cut.mp4");
        // The key frame before 3.9 s is at 3 s, so 3 s to 4 s is kept: 10 frames, or 1.0 s.
        VideoTrimmer.trim(testVideo(folder.getRoot()), output, 3.9, 4);
        assertEquals(1.0, seconds(output, 10), 0.01);
    }

    @Test
    public void nothingBetweenTheTimesFails() throws IOException {
        File video = testVideo(folder.getRoot());
        // With equal start and end times, trim must throw IOException.
        assertThrows(IOException.class, () -> VideoTrimmer.trim(video, new File(folder.getRoot(), "cut.mp4"), 3, 3));
    }
}
