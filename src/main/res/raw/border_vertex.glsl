// Outline of the selected part, corners in clip space.
attribute vec4 position;

void main()
{
    gl_Position = position;
}
