// Channel mixer: output channel i = sum_j colorMatrix[i][j] * input j + colorOffset[i]. The matrix
// arrives column-major from a row-major array, so the row vector is multiplied from the left.
precision mediump float;

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform mat4 colorMatrix;
uniform vec4 colorOffset;
uniform float brightness;
uniform float contrast;
uniform float saturation;

vec3 adjust(vec3 c) {
    c = c * brightness;
    c = (c - 0.5) * contrast + 0.5;
    float l = dot(c, vec3(0.2125, 0.7154, 0.0721));
    return clamp(mix(vec3(l), c, saturation), 0.0, 1.0);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec4 mixed = clamp(color * colorMatrix + colorOffset, 0.0, 1.0);
    gl_FragColor = vec4(adjust(mixed.rgb), color.a);
}
