/*
 * Checks the model conversions. It covers link trimming in Detail, how Detail.Content maps its
 * type codes and text, turning a Detail into an Item, Item price formatting, and the comma-joined
 * statistics string. Image contents are resolved against Config's data URL, which is why that URL
 * is set before they are built.
 */
package com.obreto.buy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obreto.buy.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Builds Details that differ only in the 11th and 15th constructor arguments, the plain link
     * and the 3D link.
     */
    private static Detail withLinks(String link, String link3D) {
        return new Detail(0, "t", "i", "pd.1", "x", "88", null, null, null, "buy", link, 1, "s", "h", link3D);
    }

    @Test
    public void linksAreTrimmedAndBlankOrBareSchemesAreNone() {
        assertEquals("http://x/1", withLinks("  http://x/1 ", null).getLinkUrl());
        assertNull(withLinks(" http:// ", "HTTPS://").getLinkUrl());
        assertNull(withLinks("", "https://").getLink3DUrl());
        assertNull(withLinks(null, "  ").getLink3DUrl());
        // Other schemes pass through unchanged.
        assertEquals("taobao://x", withLinks("taobao://x", null).getLinkUrl());
    }

    @Test
    public void contentsMapTheirTypeCodesImagesAndLineBreaks() {
        Config.setDataUrl("http://h/data/");
        // Code 6 is an image, and its path is resolved against the data URL. Codes 2 and 3 are the
        // two title levels, and code 5 is text.
        Detail.Content image = new Detail.Content(6, "img/a.png", "e");
        assertEquals(EDetailType.IMAGE, image.getType());
        assertEquals("http://h/data/img/a.png", image.getContent());
        assertEquals(EDetailType.TITLE1, new Detail.Content(2, "a", null).getType());
        assertEquals(EDetailType.TITLE2, new Detail.Content(3, "a", null).getType());
        Detail.Content text = new Detail.Content(5, "a<br/>b<br/>c", null);
        assertEquals(EDetailType.TEXT, text.getType());
        // Only the exact lowercase "<br/>" becomes a newline; "<BR/>" is kept as it is.
        assertEquals("a\nb\nc", text.getContent());
        assertEquals("a<BR/>b", new Detail.Content(5, "a<BR/>b", null).getContent());
        // Code 4 has no mapping, so it gives UNKNOW and keeps the raw path without resolving it.
        assertEquals(EDetailType.UNKNOW, new Detail.Content(4, "img/a.png", null).getType());
        assertEquals("img/a.png", new Detail.Content(4, "img/a.png", null).getContent());
    }

    @Test
    public void aDetailBecomesAnItemWithoutRollsOrLinks() {
        Detail detail = new Detail(1, "t", "i", "sp.2", "x", "88", null, null, null, "buy", "http://l", 0, "s", "h", null);
        // Type code 1 maps to ITEM_SPACE, and the price "88" is formatted on the way. The joined
        // string checks title, image, key, text, price, subtitle and home label in one assertion.
        Item item = detail.toItem();
        assertEquals(EItemType.ITEM_SPACE, item.getType());
        assertEquals("t i sp.2 x ¥88.00 s h", item.getTitle() + " " + item.getImage() + " " + item.getDetailKey() + " "
                + item.getText() + " " + item.getPrice() + " " + item.getSubTitle() + " " + item.getHomeLable());
        assertNull(item.getRollImages());
        // A type code with no mapping, such as 7, gives an item type whose int value is -1.
        assertEquals(-1, new Detail(7, null, null, null, null, null, null, null, null, null, null, 0, null, null, null)
                .toItem().getType().toInt());
    }

    @Test
    public void pricesShowTheYuanSignAndTwoDecimalsAndStatisticsJoinTheCounts() {
        assertEquals("¥88.00", Item.toPrice("88"));
        // Surrounding spaces are trimmed, and one decimal place is padded to two.
        assertEquals("¥1299.50", Item.toPrice(" 1299.5 "));
        // A price that is already formatted comes back unchanged, so formatting twice does no
        // harm.
        assertEquals("¥88.00", Item.toPrice(Item.toPrice("88")));
        // Text that is not a number is returned trimmed and without the yuan sign. Blank or null
        // input gives null.
        assertEquals("面议", Item.toPrice(" 面议 "));
        assertNull(Item.toPrice("  "));
        assertNull(Item.toPrice(null));

        Item item = new Item(0, "pd.1");
        item.setCollection(1);
        item.setShare(2);
        item.setComment(3);
        item.setLinkClick(4);
        // The order is collections, shares, comments, link clicks.
        assertEquals("1,2,3,4", item.getStatistics());
    }
}
