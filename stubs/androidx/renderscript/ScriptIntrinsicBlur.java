// Stand-in for androidx.renderscript, which no registry serves: a Gaussian blur of every channel,
// run on the CPU in two passes, with sigma 0.4 * radius + 0.6 and edge pixels repeated outward.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int reach = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * reach + 1];
        float sum = 0;
        float[] pixels = new float[input.data.length];

        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;

        for (int i = 0; i < pixels.length; i++) pixels[i] = input.data[i] & 0xFF;
        // Along each row, then down each column.
        pixels = pass(pixels, input.width, 4, input.height, input.width * 4, weights);
        pixels = pass(pixels, input.height, input.width * 4, input.width, 4, weights);
        for (int i = 0; i < pixels.length; i++) output.data[i] = (byte) Math.round(pixels[i]);
    }

    /**
     * Blurs each of lines lines, which start lineStep apart, along count pixels that lie step
     * apart.
     */
    private static float[] pass(float[] from, int count, int step, int lines, int lineStep, float[] weights) {
        int reach = weights.length / 2;
        float[] to = new float[from.length];

        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < count; i++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++)
                        value += weights[k + reach] * from[line * lineStep + Math.min(count - 1, Math.max(0, i + k)) * step + c];
                    to[line * lineStep + i * step + c] = value;
                }
            }
        }
        return to;
    }
}
