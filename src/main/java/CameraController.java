import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Class for controlling camera position and rotation for 3D operations.
 * This class offers a more user friendly interface than Camera and Transform
 * individually.
 *
 */
public final class CameraController
{
  private Camera camera; // camera objects used for positioning
  private Transform transform = null; // transform applied to the camera
  /**
   * A row-major 4x4 matrix. Elements 3, 7 and 11 hold the translation; the upper-left 3x3 holds
   * rotation.
   */
  private float[] matrix = null; // data to mod into transform of camera
  
  public CameraController()
  {
    camera = new Camera();
    transform = new Transform();
    matrix = new float[16];
    // Start as the identity matrix so the camera sits at the origin without rotation.
    matrix[15] = matrix[10] = matrix[5] = matrix[0] = 1;
  }
  
  /**
   * Method called to set perspective of camera.
   * 
   * @param ang Angle of view. measured in degrees.
   * @param nearDist Distance to near clipping plane from viewpoint.
   * @param farDist Distance to far clipping plane from viewpoint.
   */
  public final void setPerspective (float ang, float nearDist, float farDist)
  {
    // The aspect ratio always follows the screen size. BaseScreen.graphics3D must be set before
    // this call.
    camera.setPerspective (ang, 
        (float) ScreenUtil.screenWidth / (float) ScreenUtil.screenHeight, 
        nearDist,
        farDist);
      applyCamera ();
  }
  
  /**
   * Method called to set field-of-view for perspective.
   * 
   * @param ang Angle of view. measured in degrees.
   */
  public final void setFieldOfView (float ang)
  {
    float[] data = new float[4];
    // For a perspective camera, data holds field of view, aspect, near and far; only the angle is
    // replaced.
    camera.getProjection (data);
    camera.setPerspective (ang, data[1], data[2], data[3]);
    applyCamera ();
  }
  
  /**
   * Method used to set camera position in 3D space. The rotation is kept.
   * 
   * @param x X-coordinate of camera position.
   * @param y Y-coordinate of camera position.
   * @param z Z-coordinate of camera position.
   */
  public final void setPosition (float x, float y, float z)
  {
    // Only the translation is written; rotation set by lookAt or resetMatrix is kept.
    matrix[3] = x;
    matrix[7] = y;
    matrix[11] = z;
    transform.set(matrix);
    BaseScreen.graphics3D.setCamera(camera, transform);
  }
  
  /**
   * Method to apply a camera using its rotation and translation matrix.
   */
  private void applyCamera()
  {
    transform.set(matrix);
    BaseScreen.graphics3D.setCamera(camera, transform);
  }
  
  /**
   * Method called to reset rotation matrix used for positioning camera.
   */
  public final void resetMatrix()
  {
    // Translation is left unchanged. The new rotation reaches graphics3D only on the next
    // setCamera call.
    matrix[0] = 1;
    matrix[5] = 1;
    matrix[10] = 1;
    matrix[1] = 0;
    matrix[2] = 0;
    matrix[4] = 0;
    matrix[6] = 0;
    matrix[8] = 0;
    matrix[9] = 0;
    transform.set(matrix);
  }
  
  /**
   * Method called to set translation data. Translations are stored in the
   * rotation matrix used for applying a camera.
   * 
   * @param tx Amount to offset camera along X-axis
   * @param ty Amount to offset camera along Y-axis
   * @param tz Amount to offset camera along Z-axis
   */
  public final void setTranslation(float tx, float ty, float tz)
  {
    matrix[3] = tx;
    matrix[7] = ty;
    matrix[11] = tz;
    transform.set(matrix);
    BaseScreen.graphics3D.setCamera(camera, transform);
  }
  
  /**
   * Method which sets rotation of camera so that it is directed towards
   * a point 3 units above the coordinates given.
   * 
   * @param x X-coordinate of point to look at.
   * @param y Y-coordinate of point to look at.
   * @param z Z-coordinate of point to look at.
   */
  public final void lookAt(float x, float y, float z)
  {
    // The target is raised 3 units on Y before aiming. The target must differ from the camera
    // position, or the length below is 0.
    float dstX = x - matrix[3];
    float dstY = y - matrix[7] + 3;
    float dstZ = z - matrix[11];
    float invSqrt = 1 / (float)Math.sqrt(dstX * dstX + dstY * dstY + dstZ * dstZ);
    
    float dx = dstX * invSqrt;
    float dy = dstY * invSqrt;
    float dz = dstZ * invSqrt;
    
    // right vector: horizontal unit vector perpendicular to the view direction
    float invLen = 1 / (float)Math.sqrt(dx * dx + dz * dz);
    float rx = -dz * invLen;
    float ry = 0;
    float rz = dx * invLen;
    
    // up vector: cross product of right and view direction
    float ux = ry * dz - rz * dy;
    float uy = rz * dx - rx * dz;
    float uz = rx * dy - ry * dx;
    
    matrix[1] = ux;
    matrix[5] = uy;
    matrix[9] = uz;
    matrix[0] = rx;
    matrix[4] = ry;
    matrix[8] = rz;
    // M3G cameras look down their local -Z, so the third column holds the negated view direction.
    matrix[2] = -dx;
    matrix[6] = -dy;
    matrix[10] = -dz;
    
    transform.set(matrix);
    BaseScreen.graphics3D.setCamera(camera, transform);
  }
}
