import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: blank placeholder art in flat colours, a
 * short MIDI tune, the UI texts, the tables and a small world, all in the formats and at the
 * offsets the game's code reads. Run from the project root: java tools/GenerateResources.java
 */
public class GenerateResources {

    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeImages();
        write("108", midi());
        write("2", packed(new int[] {0, 2153, 2959, 5467, 5625, 8971, 9112}, new byte[][] {
            objectTables(), uiStrings(), tables(), help(), scripts(), collection()}));
        write("1", layers());
    }

    // ---------------------------------------------------------------- pictures

    static int colour(int i) {
        return Color.HSBtoRGB((i * 0.618034f) % 1f, 0.55f, 0.9f) | 0xff000000;
    }

    static BufferedImage flat(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** A tile bank 128 px wide: one 16 px tile per colour, row by row. */
    static BufferedImage tiles(int... argb) {
        BufferedImage img = flat(128, (argb.length + 7) / 8 * 16, 0);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < argb.length; i++) {
            g.setColor(new Color(argb[i], true));
            g.fillRect(i % 8 * 16, i / 8 * 16, 16, 16);
        }
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Pads a PNG to exactly span bytes with a tEXt chunk before IEND, so it stays one PNG. */
    static byte[] fit(byte[] png, int span) {
        int need = span - png.length;
        if (need == 0) {
            return png;
        }
        if (need < 14) {
            throw new IllegalStateException("PNG of " + png.length + " bytes does not fit " + span);
        }
        byte[] chunk = new byte[need];
        int len = need - 12;
        chunk[0] = (byte) (len >> 24);
        chunk[1] = (byte) (len >> 16);
        chunk[2] = (byte) (len >> 8);
        chunk[3] = (byte) len;
        byte[] body = new byte[4 + len];
        System.arraycopy("tEXt".getBytes(), 0, body, 0, 4);
        body[4] = 'c';
        for (int i = 6; i < body.length; i++) {
            body[i] = ' ';
        }
        System.arraycopy(body, 0, chunk, 4, body.length);
        CRC32 crc = new CRC32();
        crc.update(body);
        long c = crc.getValue();
        chunk[need - 4] = (byte) (c >> 24);
        chunk[need - 3] = (byte) (c >> 16);
        chunk[need - 2] = (byte) (c >> 8);
        chunk[need - 1] = (byte) c;
        byte[] result = new byte[span];
        System.arraycopy(png, 0, result, 0, png.length - 12);
        System.arraycopy(chunk, 0, result, png.length - 12, need);
        System.arraycopy(png, png.length - 12, result, png.length - 12 + need, 12);
        return result;
    }

    static void writeImages() throws Exception {
        // /5: bar, sky band, side panels, menu highlight, unused, HP label
        BufferedImage[] ui = {
            flat(176, 23, 0xff3c5a8c), flat(1, 162, 0xff00adff), flat(30, 8, 0xffe0c080),
            flat(10, 40, 0xffc0a060), flat(8, 40, 0xffa08040), flat(120, 18, 0xff2050a0),
            flat(40, 8, 0xffe0c080), flat(1, 1, 0), flat(1, 1, 0), flat(1, 1, 0),
            flat(10, 6, 0xffff8040)};
        write("5", packedImages(new int[] {0, 1294, 1531, 2237, 2911, 3379, 3695, 3901, 4505, 5833, 6035, 6215}, ui));

        // /3: tile banks, the 16 px strip, two portrait sheets and three battle sheets
        BufferedImage strip = flat(16, 548, 0);
        Graphics2D g = strip.createGraphics();
        for (int i = 0; i < 33; i++) {
            g.setColor(new Color(colour(40 + i)));
            g.fillRect(0, i * 16, 16, 16);
        }
        g.setColor(new Color(0xffff2020));
        g.fillRect(0, 528, 10, 10);
        g.setColor(new Color(0xff20a0ff));
        g.fillRect(0, 538, 10, 10);
        g.dispose();
        BufferedImage[] portraits = {flat(160, 160, 0), flat(160, 160, 0)};
        BufferedImage[] battle = {flat(205, 73, 0), flat(175, 85, 0), flat(195, 96, 0)};
        int[][] rects = {
            {0, 0, 31, 26}, {31, 0, 40, 32}, {71, 0, 43, 29}, {114, 0, 41, 28}, {127, 45, 41, 26},
            {0, 32, 37, 39}, {37, 32, 38, 41}, {75, 32, 22, 34}, {97, 32, 30, 39}, {163, 0, 42, 53},
            {0, 0, 22, 34}, {22, 0, 27, 40}, {49, 0, 45, 42}, {94, 0, 29, 31}, {123, 0, 52, 31},
            {0, 42, 33, 41}, {33, 42, 35, 43}, {68, 42, 20, 39}, {88, 42, 23, 33}, {111, 31, 41, 54},
            {0, 0, 33, 52}, {33, 0, 38, 53}, {71, 0, 33, 40}, {104, 0, 48, 52}, {152, 0, 43, 44},
            {0, 53, 28, 40}, {28, 53, 35, 43}, {104, 52, 38, 32}, {144, 44, 37, 47}, {65, 45, 39, 51}};
        for (int s = 0; s < 30; s++) {
            int[] cell = portraitCell(s);
            Graphics2D p = portraits[cell[0]].createGraphics();
            p.setColor(new Color(colour(100 + s)));
            p.fillRect(cell[1] + 4, cell[2] + 4, 32, 36);
            p.dispose();
            Graphics2D b = battle[s / 10].createGraphics();
            b.setColor(new Color(colour(100 + s)));
            b.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
            b.dispose();
        }
        write("3", packedImages(new int[] {0, 1886, 4099, 7060, 10559, 14330, 17499, 20812, 24830},
            new BufferedImage[] {
                // bank 0: floor, wall, grass, ground, water, unused, door, cave floor
                tiles(0xffe8d8b0, 0xff505060, 0xff40b040, 0xffc8b080, 0xff3070e0, 0xff808080, 0xff8b4513,
                    0xff707070),
                // banks 1-5 (only bank 1 is used): tree, small tree, rock, shelf
                tiles(0xff1f6f2f, 0xff9acd32, 0xff8b7d6b, 0xffa0522d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0),
                strip,
                portraits[0], portraits[1], battle[0], battle[1], battle[2]}));

        // /4: battle effect pictures
        int[] effectOffsets = {0, 563, 1099, 1452, 1714, 2012, 2208, 2671, 3185, 3863, 4424, 4820, 5033,
            5304, 5583, 5947, 6247, 6532, 6871, 7186, 7562, 7782, 8091, 8400, 8681, 8961};
        BufferedImage[] effects = new BufferedImage[25];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = flat(12 + i % 4 * 4, 12 + i % 3 * 4, colour(200 + i));
        }
        // Card 19 draws [2] scaled up to three times above the upper unit; MicroEmulator's
        // drawRGB does not clip, so it must stay inside the screen.
        effects[2] = flat(16, 12, colour(202));
        write("4", packedImages(effectOffsets, effects));

        // Plain pictures: loading frame and fill, splash, slogan, logo, title, label, story picture
        BufferedImage frame = flat(120, 95, 0xff808080);
        Graphics2D f = frame.createGraphics();
        f.setComposite(java.awt.AlphaComposite.Clear);
        f.fillRect(6, 6, 108, 83);
        f.dispose();
        write("01.png", png(frame));
        write("02.png", png(flat(120, 95, 0xffffd040)));
        write("monternet.png", png(flat(120, 70, 0xff2080e0)));
        write("slogan.png", png(flat(100, 20, 0xffe04020)));
        write("sinalogo.png", png(flat(120, 120, 0xffe0a000)));
        write("cwa_tt.png", png(flat(128, 100, 0xffa040c0)));
        write("imy.png", png(flat(30, 12, 0xff40c040)));
        write("cwa1.png", png(flat(176, 92, 0xff6080a0)));
    }

    /** {sheet, x, y}: sheet 1 holds species 10-19 and 25 up, sheet 0 the rest, 40 px cells. */
    static int[] portraitCell(int species) {
        int sheet = species >= 10 && (species <= 19 || species >= 25) ? 1 : 0;
        int pos = species >= 20 ? 10 + (species - 20) % 5 : species % 10;
        return new int[] {sheet, pos % 4 * 40, pos / 4 * 40};
    }

    static byte[] packedImages(int[] offsets, BufferedImage[] images) throws Exception {
        byte[][] parts = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            parts[i] = fit(png(images[i]), offsets[i + 1] - offsets[i]);
        }
        return packed(offsets, parts);
    }

    /**
     * One leading byte, then each part at its offset; a shorter part is padded with zeros. The
     * per-map spans of chunks 0 and 4 skip a first byte the same way.
     */
    static byte[] packed(int[] offsets, byte[][] parts) {
        byte[] out = new byte[1 + offsets[offsets.length - 1]];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length > offsets[i + 1] - offsets[i]) {
                throw new IllegalStateException("part " + i + " does not fit its span");
            }
            System.arraycopy(parts[i], 0, out, 1 + offsets[i], parts[i].length);
        }
        return out;
    }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- sound

    static byte[] midi() {
        Bytes track = new Bytes();
        track.b(0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20).b(0, 0xc0, 0);
        int[] tune = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65};
        for (int note : tune) {
            track.b(0, 0x90, note, 80).b(0x60, 0x80, note, 0);
        }
        track.b(0, 0xff, 0x2f, 0);
        byte[] t = track.toByteArray();
        Bytes midi = new Bytes();
        midi.ascii("MThd").b(0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60).ascii("MTrk");
        midi.b(t.length >> 24, t.length >> 16, t.length >> 8, t.length).write(t, 0, t.length);
        return midi.toByteArray();
    }

    // ---------------------------------------------------------------- texts and tables

    static class Bytes extends ByteArrayOutputStream {
        Bytes b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Bytes ascii(String s) {
            byte[] a = s.getBytes();
            write(a, 0, a.length);
            return this;
        }

        /** Length byte n, then n big-endian UTF-16 chars, as decodeChars reads them. */
        Bytes text(String s) {
            b(s.length());
            for (char c : s.toCharArray()) {
                b(c >> 8, c);
            }
            return this;
        }

        /** readStrings: count - 100, then the texts. */
        Bytes texts(String... list) {
            b(list.length - 100);
            for (String s : list) {
                text(s);
            }
            return this;
        }

        /** CardBattleCanvas.readTable: rows - 100, then per row its length - 100 and bytes. */
        Bytes table(int[][] rows) {
            b(rows.length - 100);
            for (int[] row : rows) {
                b(row.length - 100).b(row);
            }
            return this;
        }

        /** MapScene.readTable: plain counts. */
        Bytes mapTable(Bytes... rows) {
            b(rows.length);
            for (Bytes row : rows) {
                b(row.size()).write(row.toByteArray(), 0, row.size());
            }
            return this;
        }
    }

    static byte[] uiStrings() {
        return new Bytes().texts(
            "做什么", "使用", "技能", "被收服了!", "挣脱了!", "去吧", "倒下了", "已昏倒", "不能", "已在",
            "出战", "闪开了", "小心", "野生的", "出现了", "治疗", "完成", "回复", "麻痹", "了!",
            "再加", "你的", "不够", "交出", "无效", "得到", "经验", "升到", "体力", "速度",
            "道具", "持有", "数量", "价格", "捕捉", "恢复", "装备", "特殊", "等级", "没有",
            "对手", "派出", "怪兽", "", "已满", "让", "哪只", "给", "购买", "返回",
            "查看", "菜单", "选择", "装备", "战斗", "道具", "逃跑", "队伍", "放生", "寄存",
            "交换", "提取", "装上", "卸下", "", "", "体力", "速度", "属性", "经验",
            "装备", "无", "状态", "威力", "次数", "一览", "数量", "级", "", "返回",
            "存档", "查看", "仓库", "", "回主菜单", "买了", "记录", "保存", "?", "管理",
            "全部", "!", "+", "/", "[", "]", "需要", " ", "金钱", "+2",
            "+1", "个", "继续", "新游戏", "音乐", "帮助", "关于", "退出", "将", "删除",
            "开", "关", "否", "是", "确定", "的攻击", "下降", "上升", "的防御", "吸收",
            "中毒", "连击", "因", "现在不能", "请", "全灭了", "失败", "学会了", "进化成", "新",
            "被送到", "吗?", "找到").toByteArray();
    }

    static final String[] SPECIES = {
        "火狐", "炎狐", "焰狐王", "水龟", "雷鼠", "火鸟", "海豹", "电虫", "岩龙", "冰熊",
        "小鲤", "大鲤", "龙鲤", "雷鹰", "火牛", "水母", "电鳗", "熔岩兽", "雪狼", "雷龙",
        "幼蝠", "大蝠", "火蜥", "火蜥王", "水蛇", "电狮", "火猿", "海龙", "雷虎", "神兽"};
    static final int[] ELEMENT = {
        0, 0, 0, 1, 2, 0, 1, 2, 0, 1, 1, 1, 1, 2, 0, 1, 2, 0, 1, 2, 2, 2, 0, 0, 1, 2, 0, 1, 2, 0};
    static final String[] CARDS = {
        "撞击", "火花", "水枪", "冲撞", "快击", "自愈", "火焰", "雷击", "水炮", "猛撞", "吸取", "毒牙",
        "麻痹", "连火", "冰柱", "电网", "毒雾", "连水", "威吓", "蓄力", "铁壁", "陨石", "雷暴", "大火"};
    static final String[] ITEMS = {
        "伤药", "好伤药", "全伤药", "力量药", "解毒药", "捕兽球", "铁锤", "斧头", "护身符",
        "水之盾", "火之盾", "避雷针", "钥匙", "地图", "护身符", "信件", "金钱"};

    static byte[] tables() {
        Bytes t = new Bytes();
        // Encounters of maps 0 to 2: only map 1 has grass, tiles x 3-10, y 9-14.
        t.b(3 - 100);
        t.table(new int[0][]);
        t.table(new int[][] {{3, 10, 9, 14}, {50, 85, 99}, {3, 4, 7}, {2, 2, 3}});
        t.table(new int[0][]);
        // Card choices per tier (levels 0, 8, 20, 36): positions 0-2 hold a fire, a water and a
        // thunder card, and 3-5 a second card of each; the first tier offers one card an element.
        t.table(new int[][] {{1, 2, 4, 1, 2, 4}, {6, 8, 7, 5, 10, 9}, {13, 14, 15, 11, 16, 12},
            {23, 17, 22, 21, 20, 18}});
        // Per species: hp base, speed base, xp yield, element, three element affinities.
        int[][] species = new int[30][];
        for (int s = 0; s < 30; s++) {
            int e = ELEMENT[s];
            species[s] = new int[] {24 + s % 5 * 3, 4 + s % 4, 40 + s % 6 * 5, e,
                e == 0 ? 3 : 1, e == 1 ? 3 : 1, e == 2 ? 3 : 1};
        }
        t.table(species);
        // Per card: power, uses, unused, element.
        t.table(new int[][] {
            {30, 20, 0, 2}, {35, 15, 0, 0}, {35, 15, 0, 1}, {40, 15, 0, 2}, {30, 20, 0, 2}, {10, 10, 0, 0},
            {50, 10, 0, 0}, {45, 10, 0, 2}, {50, 10, 0, 1}, {55, 10, 0, 2}, {30, 10, 0, 1}, {30, 10, 0, 2},
            {20, 10, 0, 2}, {35, 8, 0, 0}, {45, 8, 0, 1}, {25, 8, 0, 2}, {30, 8, 0, 1}, {35, 8, 0, 1},
            {10, 5, 0, 2}, {10, 5, 0, 2}, {10, 5, 0, 2}, {60, 5, 0, 0}, {60, 5, 0, 2}, {70, 5, 0, 0}});
        // Portrait of each species: {w, h, x, y} in its sheet.
        int[][] grid = new int[30][];
        for (int s = 0; s < 30; s++) {
            int[] cell = portraitCell(s);
            grid[s] = new int[] {40, 40, cell[1], cell[2]};
        }
        t.table(grid);
        // Per species two positions in each tier's row of six, its own element's card first; the
        // second pair lies 3 further.
        int[][] choice = new int[30][];
        for (int s = 0; s < 30; s++) {
            int e = ELEMENT[s];
            choice[s] = new int[] {e, e, e, (e + 1) % 3, e, (e + 2) % 3, e, e};
        }
        t.table(choice);
        t.texts(CARDS);
        t.texts(CARDS);
        t.texts("火", "水", "雷");
        t.texts(SPECIES);
        t.texts("回复30体力", "回复70体力", "回复160体力", "战斗中攻击上升", "战斗中解除异常",
            "投向野生怪兽", "能敲碎岩石", "能砍倒小树", "每场战斗后回复", "水属性伤害减半",
            "火属性伤害减半", "雷属性命中下降", "某处的钥匙", "附近的地图", "护身符", "家里的信",
            "钱");
        t.texts(ITEMS);
        t.texts("家", "原野", "山洞");
        return t.toByteArray();
    }

    static byte[] help() {
        String text = "方向键移动,5键确认和对话,左右软键在地图上打开菜单,右软键返回。^"
            + "在草丛中会遇到野生怪兽,用捕兽球收服它们吧!";
        return new Bytes().b(0).text(text).toByteArray();
    }

    static byte[] collection() {
        return new Bytes().texts("已收集怪兽: ", "收集更多的怪兽,", "它们会变得更强。", "去草丛里找找,",
            "也可以交换。", "", "种", "继续加油!").toByteArray();
    }

    // ---------------------------------------------------------------- the world

    static Bytes person(int x, int y, int icon, String name, String text) {
        return new Bytes().b(x, y, icon, 0, 1).text(name).text(text);
    }

    static Bytes item(int x, int y, int id, int count) {
        return new Bytes().b(x, y, 1, id, count);
    }

    /** dir: the key that enters it; target door -1 leads back; walkIn 1 steps in on arrival. */
    static Bytes door(int x, int y, int dir, int targetDoor, int targetMap, int walkIn) {
        return new Bytes().b(x, y, dir, targetDoor, targetMap, walkIn);
    }

    static final int[] OBJECT_SPANS = {0, 51, 262, 442, 667, 1073, 1109, 1274, 1443, 1627, 1738, 1769,
        1786, 1845, 1894, 2062, 2152};

    static byte[] objectTables() {
        byte[][] maps = {
            new Bytes()
                .mapTable(person(2, 5, 1, "博士", "你好"), person(8, 3, 2, "妈妈", "加油!"))
                .mapTable(item(8, 9, 0, 3))
                .mapTable(door(5, 12, 2, 0, 1, 1)).toByteArray(),
            new Bytes()
                .mapTable(person(7, 3, 3, "商人", "好怪兽"), person(10, 3, 4, "女孩", "看图鉴"),
                    person(13, 3, 5, "管理员", "存怪兽"))
                .mapTable(item(2, 3, 0, 2), item(2, 5, 1, 1), item(2, 7, 2, 1), item(5, 5, 5, 5),
                    item(17, 3, 7, 1), item(19, 3, 6, 1), item(21, 3, 11, 1), item(17, 6, 8, 1),
                    item(19, 6, 9, 1), item(21, 6, 10, 1), item(20, 17, 16, 2), item(14, 17, 3, 1))
                .mapTable(door(4, 0, 1, 0, 0, 1), door(23, 10, 4, 0, 2, 1)).toByteArray(),
            new Bytes()
                .mapTable(person(8, 4, 6, "训练师", "来战斗"), person(8, 10, 7, "收集者", "带水龟来"))
                .mapTable(item(12, 3, 3, 2), item(12, 10, 4, 2), item(14, 7, 12, 1))
                .mapTable(door(0, 7, 3, -1, 0, 1)).toByteArray()};
        return packed(OBJECT_SPANS, maps);
    }

    static Bytes talk(int speaker, String text) {
        return new Bytes().b(20, 0, speaker).text(text);
    }

    static Bytes cmd(int... values) {
        return new Bytes().b(values);
    }

    static Bytes join(Bytes... commands) {
        Bytes all = new Bytes();
        for (Bytes c : commands) {
            all.write(c.toByteArray(), 0, c.size());
        }
        return all;
    }

    /** Script count, then each script as a big-endian length and its bytes. */
    static byte[] scriptList(Bytes... scripts) {
        Bytes out = new Bytes().b(scripts.length);
        for (Bytes s : scripts) {
            out.b(s.size() >> 8, s.size()).write(s.toByteArray(), 0, s.size());
        }
        return out.toByteArray();
    }

    static final int[] SCRIPT_SPANS = {0, 863, 905, 953, 1222, 1540, 1750, 2267, 2344, 2528, 2690,
        2691, 2692, 2726, 2874, 3120, 3345};

    static byte[] scripts() {
        Bytes bye = talk(1, "路上小心。");
        byte[][] maps = {
            scriptList(
                // 0: story picture, the professor's gift of a unit and five balls
                join(cmd(-19, 0, 1).text("很久以前,人和怪兽^生活在一起……"),
                    talk(1, "这只火狐送给你,^好好照顾它。"),
                    cmd(-120, 2, 0, 7), cmd(-30, 2, 5, 5)),
                // 1: the professor heals and sells, or says goodbye
                join(cmd(-100, 0, 1), cmd(-40, 2).text("治疗").text("离开").b(0, 5),
                    cmd(40, 0, 0), cmd(-39, bye.size()), bye, cmd(47)),
                // 2: mother teaches the starter a card, then lets the player out
                join(cmd(-100, 0, 2), cmd(50, 0, 0), talk(2, "我教它一招。"), cmd(-18, 0, 0, 19),
                    cmd(-10, 0, 1).text("路上小心!^草丛里有^野生怪兽。"), cmd(-20, 0, 0, 3)),
                // 3: the door waits until mother has spoken
                join(cmd(-60, 0, 5, 11), talk(0, "先和妈妈说话吧。"), cmd(0, 2, 1, 2), cmd(47))),
            scriptList(
                join(cmd(-100, 0, 1), cmd(-21, 0, 0), cmd(47)),
                join(cmd(-100, 0, 2), cmd(-16, 0, 0), cmd(47)),
                join(cmd(-100, 0, 3), cmd(-13, 0, 0), cmd(47))),
            scriptList(
                // 0: a team fight, then the trainer's new line
                join(cmd(-100, 0, 1), cmd(-50, 4, 13, 4, 14, 5), cmd(-10, 0, 0).text("好强")),
                // 1: a trade of a water turtle for a carp
                join(cmd(-100, 0, 2), cmd(50, 0, 3), cmd(-110, 1, 3), cmd(-120, 2, 10, 5)),
                // 2: prize money once the team fight is won
                join(cmd(-80, 0, 2, 0), cmd(-30, 2, 16, 3)))};
        return packed(SCRIPT_SPANS, maps);
    }

    /**
     * One tile kind per character: {char, type, bank, tile, transform}. Type 0 walks, 5 is grass,
     * 2 and 3 need a unit holding item 7 or 6, any other value blocks.
     */
    static final int[][] KINDS = {
        {'.', 0, 0, 0, 0}, {'#', 1, 0, 1, 0}, {'D', 0, 0, 6, 0}, {'"', 5, 0, 2, 0}, {':', 0, 0, 3, 0},
        {'~', 1, 0, 4, 0}, {'T', 1, 1, 0, 0}, {'_', 0, 0, 7, 0}, {'t', 2, 1, 1, 0}, {'r', 3, 1, 2, 0},
        {'=', 1, 1, 3, 4}};

    /** x, y, w, h of the filled area, two unused bytes, the tile kinds, then the cells. */
    static Bytes grid(String[] rows, int x, int y, int w, int h) {
        StringBuilder used = new StringBuilder();
        for (String row : rows) {
            if (row.length() != rows[0].length()) {
                throw new IllegalArgumentException("ragged map row: " + row);
            }
        }
        for (int r = y; r < y + h; r++) {
            for (int c = x; c < x + w; c++) {
                char ch = rows[r].charAt(c);
                if (ch != ' ' && used.indexOf("" + ch) < 0) {
                    used.append(ch);
                }
            }
        }
        Bytes g = new Bytes().b(x, y, w, h, 0, 0, used.length());
        if (used.length() == 0) {
            return g;
        }
        for (int column = 1; column <= 4; column++) {
            for (int i = 0; i < used.length(); i++) {
                g.b(kind(used.charAt(i))[column]);
            }
        }
        for (int r = y; r < y + h; r++) {
            for (int c = x; c < x + w; c++) {
                char ch = rows[r].charAt(c);
                g.b(ch == ' ' ? -1 : used.indexOf("" + ch));
            }
        }
        return g;
    }

    static int[] kind(char ch) {
        for (int[] k : KINDS) {
            if (k[0] == ch) {
                return k;
            }
        }
        throw new IllegalArgumentException("no tile kind " + ch);
    }

    static Bytes layer(String[] ground, String[] overlay, int[] area) {
        Bytes b = new Bytes().b(ground[0].length(), ground.length);
        Bytes g = grid(ground, 0, 0, ground[0].length(), ground.length);
        b.write(g.toByteArray(), 0, g.size());
        Bytes o = overlay == null ? new Bytes().b(0, 0, 0, 0, 0, 0, 0)
            : grid(overlay, area[0], area[1], area[2], area[3]);
        b.write(o.toByteArray(), 0, o.size());
        return b;
    }

    static byte[] layers() {
        String[] home = {
            "###########",
            "#....=....#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#.........#",
            "#####D#####"};
        String[] field = {
            "TTTTDTTTTTTTTTTTTTTTTTTT",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::::::::::::::::::::::T",
            "T::\"\"\"\"\"\"\"\"::::::::::::T",
            "T::\"\"\"\"\"\"\"\"::::::::::::D",
            "T::\"\"\"\"\"\"\"\"::::::::::::T",
            "T::\"\"\"\"\"\"\"\"::::::::::::T",
            "T::\"\"\"\"\"\"\"\"::::::::::::T",
            "T::\"\"\"\"\"\"\"\"::::::::::::T",
            "T::::::::::::::::::::::T",
            "T:::::::::::TTTT:TTTTT:T",
            "T:::::::::::T:::::T::::T",
            "TTTTTTTTTTTTTTTTTTTTTTTT"};
        // A small tree (item 7) and a rock (item 6) close two pockets in row 16.
        String[] fieldOverlay = new String[field.length];
        for (int r = 0; r < field.length; r++) {
            fieldOverlay[r] = field[r].replaceAll(".", " ");
        }
        fieldOverlay[16] = fieldOverlay[16].substring(0, 16) + "t     r ";
        String[] cave = {
            "################",
            "#______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "D______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "#______________#",
            "################"};
        int[] spans = {0, 208, 1336, 2856, 4640, 7456, 8600, 9132, 11212, 13968, 15892, 16748, 17290,
            17490, 21038, 23546, 25360};
        byte[][] maps = {
            layer(home, null, null).toByteArray(),
            layer(field, fieldOverlay, new int[] {16, 16, 7, 1}).toByteArray(),
            layer(cave, null, null).toByteArray()};
        return packed(spans, maps);
    }
}
