package com.hikvision.ivms.hikcstor;

import com.hikvision.ivms.hikcstor.bean.StreamObject;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressRequest;
import com.hikvision.ivms.hikcstor.bean.TranscodeProgressResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TaskImageVideoTest extends StubTestBase {

    @BeforeClass
    public static void createBucket() throws Exception {
        buckets.createBucket("t", 1024, null, null, 0);
    }

    @Test
    public void recordTasksStartListAndStop() throws Exception {
        objects.manualRecord("t", "live", "admin", "secret", "rtsp://camera/live");
        assertEquals("recording", objects.queryTaskStatus("t", "live"));
        objects.manualAddRecord("t", "past", "admin", "secret", "rtsp://camera/past");
        String list = objects.queryTaskList("t");
        assertTrue(list, list.contains("<ObjectName>live</ObjectName><Type>realtime</Type>"));
        assertTrue(list, list.contains("<ObjectName>past</ObjectName><Type>history</Type>"));
        // The list echoes each task's stream URL, so this checks that the password given to
        // manualRecord never reaches the task list.
        assertFalse(list, list.contains("secret"));
        objects.stopManualRecord("t", "live");
        // Stopping keeps the task and marks it "stopped"; a later query still finds it.
        assertEquals("stopped", objects.queryTaskStatus("t", "live"));
        // An object that never got a task fails, and the error code leads the exception message.
        assertFails("NoSuchTask: ", () -> objects.queryTaskStatus("t", "untasked"));
    }

    private static TranscodeProgressRequest output(String key) {
        TranscodeProgressRequest request = new TranscodeProgressRequest();
        request.setOutputBucket("t");
        request.setOutputKey(key);
        request.setPacketType("mp4");
        request.setVideoEncodeFormat("h264");
        request.setAudioEncodeFormat("aac");
        request.setFrameWidth(640);
        request.setFrameHeight(480);
        return request;
    }

    @Test
    public void transcodeTasksWriteOutputsAndAreDropped() throws Exception {
        objects.uploadObject("t", "video", null, "movie".getBytes());
        // The key "a&b" holds an XML special character and must come back unchanged, both as a
        // stored object and in the progress list.
        objects.sendTranscodeTask("t", "video", Arrays.asList(output("small"), output("a&b")));
        assertEquals("movie", ObjectServiceTest.read("t", "small", 0, -1));
        assertEquals("movie", ObjectServiceTest.read("t", "a&b", 0, -1));
        List<TranscodeProgressResponse> progress = objects.queryTranscode("t", "video");
        // There is one progress entry per output, in request order, and each is reported at 100.
        assertEquals(2, progress.size());
        assertEquals("t small 100", progress.get(0).getOutputBucket() + " " + progress.get(0).getOutputKey() + " "
                + progress.get(0).getProgress());
        assertEquals("a&b", progress.get(1).getOutputKey());
        objects.deleteTranscodeTask("t", "video");
        // Deleting drops all outputs' progress for the source, so a later query has no task.
        assertFails("NoSuchTask: ", () -> objects.queryTranscode("t", "video"));
    }

    @Test
    public void imageIsStoredBytesOrScaledPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        objects.uploadObject("t", "picture", null, png.toByteArray());
        // With no size or format given, getImage returns the stored bytes unchanged.
        assertArrayEquals(png.toByteArray(), objects.getImage("t", "picture", null, null, null));
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(objects.getImage("t", "picture", "8", "4", "png")));
        assertEquals(8, scaled.getWidth());
        assertEquals(4, scaled.getHeight());
    }

    @Test
    public void videoByTimeFollowsTheRedirectToTheStreamedBytes() throws Exception {
        // Taken before the stream opens, so the window covers the written chunk's time stamp.
        long before = System.currentTimeMillis();
        StreamObject stream = objects.getStreamObject("t", "cam");
        stream.openStream();
        stream.writeStream("clip".getBytes());
        stream.closeStream();
        // The answer pairs the body stream with its connection. The test name states that the
        // client follows the host's redirect to the node that holds the bytes.
        Object[] answer = objects.getVideoByTime("t", "cam", "" + before, "" + System.currentTimeMillis(), "0");
        try (InputStream in = (InputStream) answer[0]) {
            assertEquals("clip", new String(in.readAllBytes()));
        }
        ((HttpURLConnection) answer[1]).disconnect();
        // This window ends before the write, so no chunk matches and the body is empty rather than
        // an error.
        answer = objects.getVideoByTime("t", "cam", "" + (before - 100000), "" + (before - 1), "0");
        assertEquals(0, ((InputStream) answer[0]).readAllBytes().length);
    }
}
