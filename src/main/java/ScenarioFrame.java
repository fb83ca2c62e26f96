/**
 * One frame of the story as loadScenario reads it: its id, background and type, two head codes
 * and the wrapped question and answer lines of each of its count texts, and its targets.
 */
public final class ScenarioFrame {
	public int id;
	public int background;
	public int type;
	public int count;
	public int[] heads;
	public int[] targets;
	public int[][][] texts;
	public int[][][] answers;

	public ScenarioFrame(int id, int background, int type, int count, int targetCount) {
		this.id = id;
		this.background = background;
		this.type = type;
		this.count = count;
		// Two head codes for each text, so with count 3 the array has 6 entries.
		this.heads = new int[count * 2];
		this.targets = new int[targetCount];
		// Only the outer arrays are made; each text's lines stay null until they are filled in.
		this.texts = new int[count][][];
		this.answers = new int[count][][];
	}
}
