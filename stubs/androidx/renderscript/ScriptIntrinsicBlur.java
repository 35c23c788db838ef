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
        int width = input.width;
        int height = input.height;
        int reach = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * reach + 1];
        float sum = 0;
        float[] rows = new float[input.data.length];

        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;

        // Along each row, from the input into rows.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int i = -reach; i <= reach; i++) {
                        int xi = Math.min(width - 1, Math.max(0, x + i));
                        value += weights[i + reach] * (input.data[(y * width + xi) * 4 + c] & 0xFF);
                    }
                    rows[(y * width + x) * 4 + c] = value;
                }
            }
        }

        // Down each column, from rows into the output.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    float value = 0;
                    for (int i = -reach; i <= reach; i++) {
                        int yi = Math.min(height - 1, Math.max(0, y + i));
                        value += weights[i + reach] * rows[(yi * width + x) * 4 + c];
                    }
                    output.data[(y * width + x) * 4 + c] = (byte) Math.round(value);
                }
            }
        }
    }
}
