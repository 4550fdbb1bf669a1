/**
 * A GameCanvas screen whose logic and option updates do nothing. It draws fixed publisher text,
 * and on entering its menu it advances a loading bar before releasing four images and moving to
 * the next state.
 */
public final class CreditsScreen extends GameCanvas {

	public CreditsScreen(RPGMIDlet canvas) {
		super.midlet = canvas;
	}

	public void updateLogic() {
	}

	public void drawOptions() {
		graphics.setColor(0x494949);
		graphics.translate(10, 40);
		// Anchor 20 is Graphics.TOP (16) | Graphics.LEFT (4). Coordinates are relative to the
		// (10, 40) translation, which is undone at the end.
		graphics.drawString("示例传媒代理发行", 4, 5, 20);
		graphics.drawString("发行商网站：", 4, 25, 20);
		graphics.drawString("http://publisher.example", 4, 45, 20);
		graphics.drawString("客服电话与EMAIL：", 6, 65, 20);
		graphics.drawString("000-00000000", 4, 85, 20);
		graphics.drawString("support@publisher.example", 4, 105, 20);
		graphics.drawString("开发商：示例工作室", 4, 125, 20);
		graphics.translate(-10, -40);
	}

	public void updateOptions() {
	}

	protected void enterMenu() {
		// step rises by 2 before drawLoading sees it. From 46 it reaches 48 and only draws; the
		// next call reaches 50, passes the test and frees the images.
		drawLoading(48, super.step += 2, 0, 176, 208);
		if (super.step > 48) {
			super.backImageA = null;
			super.backImageB = null;
			super.backImageC = null;
			super.splashImage = null;
			super.advanceState();
		}
	}
}
