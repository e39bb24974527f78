package uk.co.ixtetix.android.smartcard.sdk.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadataTest;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations.CardDataTransform;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardBuilderTest {
    static final UUID BACKGROUND = UUID.fromString("6f1c2a9e-0b7d-4c1e-9a51-3e2d8c4b7a10");
    static final String ITEMS = "["
            + "{renderType:'Image',isFront:true,isBackground:true,renderResourceId:'" + BACKGROUND + "',width:200,height:120,displayOrder:0},"
            + "{renderType:'Image',isFront:true,dataField:'photo',x:10,y:10,width:40,height:50,displayOrder:1},"
            + "{renderType:'Text',isFront:true,dataField:'RegNo',x:60,y:10,width:130,height:40,colour:'#FF0000',fontSize:30,fontStyles:'Bold',displayOrder:2},"
            + "{renderType:'Rectangle',isFront:true,dataConditions:'{[expired]=[1]}',x:150,y:80,width:40,height:30,fillColour:'#00FF00',displayOrder:3},"
            + "{renderType:'Image',isFront:false,isBackground:true,renderResourceId:'" + BACKGROUND + "',width:200,height:120},"
            + "{renderType:'Text',isFront:false,dataField:'qualificationslist',x:10,y:10,width:180,height:100,colour:'#FF0000',fontSize:30,displayOrder:1}]";

    private Bitmap draw(String expiry, boolean front) throws Exception {
        HashMap<String, String> map = new CSCSMetadata().getRenderData(CSCSMetadataTest.card(expiry));
        List<CardRenderImage> images = Collections.singletonList(new CardRenderImage(BACKGROUND, png(0x0000FF)));
        return CardBuilder.DrawCard(RuntimeEnvironment.getApplication(),
                CardDataTransform.GenerateRenderData(map, Helpers.getRenderItems(ITEMS), images, front));
    }

    @Test
    public void drawsTheBackgroundPhotoTextAndTheOverlayOnlyForAnExpiredCard() throws Exception {
        Bitmap front = draw("31/12/2099", true);
        assertEquals(200, front.getWidth());
        assertEquals(120, front.getHeight());
        assertEquals(Color.BLUE, front.getPixel(5, 100));
        assertEquals(Color.BLACK, front.getPixel(25, 35));
        assertTrue(redPixels(front, 60, 10, 130, 40) > 50);
        assertEquals(Color.BLUE, front.getPixel(170, 95));
        assertEquals(Color.GREEN, draw("01/01/2000", true).getPixel(170, 95));

        // The back's qualification list gives one line per qualification.
        Bitmap back = draw("31/12/2099", false);
        assertEquals(200, back.getWidth());
        assertEquals(Color.BLUE, back.getPixel(5, 115));
        assertTrue(redPixels(back, 10, 10, 180, 35) > 50);
        assertTrue(redPixels(back, 10, 45, 180, 35) > 50);
    }

    @Test
    public void roundingGivesTheCornersTheBackgroundColourAndDrawsTheBorder() throws Exception {
        Bitmap rounded = CardBuilder.applyRounding(draw("31/12/2099", true), 20, Color.WHITE, new CardRenderRoundingBorder(Color.RED, 2));
        assertEquals(200, rounded.getWidth());
        assertEquals(Color.WHITE, rounded.getPixel(0, 0));
        assertEquals(Color.WHITE, rounded.getPixel(199, 119));
        assertEquals(Color.RED, rounded.getPixel(100, 0));
        assertEquals(Color.BLUE, rounded.getPixel(5, 100));
    }

    static String png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++) image.setRGB(i % 2, i / 2, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static int redPixels(Bitmap bitmap, int x, int y, int width, int height) {
        int count = 0;
        for (int i = x; i < x + width; i++)
            for (int j = y; j < y + height; j++)
                if (bitmap.getPixel(i, j) == Color.RED) count++;
        return count;
    }
}
