/*
 * Rebuilds an MP4 with mp4parser, keeping only a range of samples from every track. The start is
 * first snapped to a key frame found on the first track that lists sync samples. Each track is
 * then cut between the sample indices for that start and the requested end, and the cropped tracks
 * are written out through DefaultMp4Builder.
 */
package com.solrorel.recorder.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the part of an MP4 between two times into a new file, without decoding it.
 */
public class VideoTrimmer {

    /**
     * Writes the part of source between startSeconds and endSeconds into output. The start moves
     * back to the key frame at or before it, so the cut part begins with a whole picture.
     *
     * @throws IOException when the source can't be read, has no tracks, or nothing lies between
     *                     the two times
     */
    public static void trim(File source, File output, double startSeconds, double endSeconds) throws IOException {
        FileDataSourceImpl dataSource = new FileDataSourceImpl(source);
        try {
            Movie movie = MovieCreator.build(dataSource);
            // Copied because setTracks below replaces the movie's list with an empty one before
            // the cropped tracks are added.
            List<Track> tracks = new ArrayList<Track>(movie.getTracks());
            if (tracks.isEmpty()) {
                throw new IOException("No tracks in " + source);
            }
            double start = startSeconds;
            // Only the first track with sync samples decides the start, and all tracks are cut at
            // that same time so they stay in step. If no track has sync samples, the requested
            // start is used as it is.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = keyFrameTimeAtOrBefore(track, startSeconds);
                    break;
                }
            }
            movie.setTracks(new ArrayList<Track>());
            for (Track track : tracks) {
                long from = sampleAt(track, start);
                long to = sampleAt(track, endSeconds);
                // Checked per track. An end at or before the start, or a start past a track's last
                // sample, makes from >= to for that track and fails the whole trim before the
                // output file is opened.
                if (from >= to) {
                    throw new IOException("Nothing between " + startSeconds + " s and " + endSeconds + " s");
                }
                movie.addTrack(new CroppedTrack(track, from, to));
            }
            // The builder's default fragmenter gives no chunks for a track shorter than a fragment
            // (2 s), which would write an empty cut; this one keeps a short track as one chunk.
            DefaultMp4Builder builder = new DefaultMp4Builder();
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(movie);
            FileOutputStream out = new FileOutputStream(output);
            try {
                container.writeContainer(out.getChannel());
            } finally {
                out.close();
            }
        } finally {
            dataSource.close();
        }
    }

    /** The index of the first sample that starts at or after the time, or the sample count. */
    private static long sampleAt(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long target = Math.round(seconds * track.getTrackMetaData().getTimescale());
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            // Example: 30 samples of 1000 ticks each at timescale 30000 make 1 s. A time of 1.0 s
            // gives a target of 30000, which is reached at i = 30, so index 30 is returned.
            if (time >= target) {
                return i;
            }
            time += durations[i];
        }
        return durations.length;
    }

    /** The start time of the last key frame at or before the time. Sync sample numbers are 1-based. */
    private static double keyFrameTimeAtOrBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long target = Math.round(seconds * timescale);
        long[] syncSamples = track.getSyncSamples();
        long keyFrameTime = 0;
        long time = 0;
        int next = 0;
        // Stops once a sample starts after the target, so a key frame starting exactly at the
        // target counts. With key frames at samples 1, 31 and 61 of the track above, 1.5 s gives
        // 1.0 s.
        for (int i = 0; i < durations.length && time <= target; i++) {
            // Relies on syncSamples being in ascending order, since next only moves forward.
            if (next < syncSamples.length && syncSamples[next] == i + 1) {
                keyFrameTime = time;
                next++;
            }
            time += durations[i];
        }
        return (double) keyFrameTime / timescale;
    }
}
