package ZenmeLix;

import TelviNex.Matrix;

/**
 * Hermite spline through up to 1000 points (3000 floats, three per point), sampled by normalized
 * arc length.
 */
public class SplinePath
{
	protected float positions[] = new float[3000];
	protected float tangents[] = new float[3000];
	protected int pointCount;
	protected float totalLength;

	protected float segmentLengths[] = new float[3000];
	protected float cumulativeLengths[] = new float[3000];

	protected float sample[] = new float[6];
	protected float tangentDir[] = new float[3];
	protected float sideDir[] = new float[3];
	protected float upDir[] = new float[3];
	protected float previousPoint[]= new float[3];

	public SplinePath()
	{
		pointCount = 0;
	}

	/**
	 * The object cannot be used after this, since every buffer becomes null.
	 */
	public void release()
	{
		positions = null;
		tangents = null;
		segmentLengths = null;
		cumulativeLengths = null;
		sample = null;
		tangentDir = null;
		sideDir = null;
		upDir = null;
		previousPoint = null;
	}

	public void reset()
	{
		pointCount = 0;
	}

	public void rebuild()
	{
		computeTangents();
		computeArcLengths();
	}

	public int getPointCount()
	{
		return pointCount;
	}

	public float getCoord(int index, int axis)
	{
		// Out-of-range index or axis yields 0 rather than throwing; negative values are not
		// checked.
		if ((index < pointCount) && (axis < 3))
			return positions[3*index + axis];
		else
			return 0;
	}

	public float []getPoint(int index, float []out)
	{
		if (index < pointCount)
		{
			out[0] = positions[3*index];
			out[1] = positions[3*index + 1];
			out[2] = positions[3*index + 2];
		}
		return out;
	}

	/**
	 * Returns the stored tangent with X and Z exchanged and Y zeroed, normalized in the XZ plane;
	 * a zero tangent stays zero.
	 */
	public float []getTangent(int index, float []out)
	{
		if (index < pointCount)
		{
			out[0] = tangents[3*index + 2];
			out[1] = 0;
			out[2] = tangents[3*index];
			float length = (float)Math.sqrt(out[0]*out[0] + out[2]*out[2]);
			if (length != 0)
			{
				out[0] /= length;
				out[2] /= length;
			}
		}
		return out;
	}

	/**
	 * No bounds check: adding past 1000 points throws ArrayIndexOutOfBoundsException.
	 */
	public void addPoint(float x, float y, float z)
	{
		positions[3*pointCount] = x;
		positions[3*pointCount + 1] = y;
		positions[3*pointCount + 2] = z;
		pointCount++;
	}

	public int getLength()
	{
		if (pointCount <= 1)
			return 0;
		else
			return (int) totalLength;
	}

	/**
	 * Builds a frame at the given normalized distance: columns side, up, tangent in 4096 fixed
	 * point, then position.
	 */
	public Matrix sampleMatrix(float distance, Matrix out)
	{
		if (pointCount < 2)
			return out;
		
		// Tangent and position must be read before the cross products reuse the shared arrays.
		sample = sampleAt(distance);
		tangentDir[0] = sample[3];
		tangentDir[1] = sample[4];
		tangentDir[2] = sample[5];

		// cross(up, tangent) (0,1,0)x(1,0,1) -> (1,0,-1)
		upDir[0] = 0; upDir[1] = 1; upDir[2] = 0;
		sideDir[0] = upDir[1] * tangentDir[2] - upDir[2] * tangentDir[1];
		sideDir[1] = upDir[2] * tangentDir[0] - upDir[0] * tangentDir[2];
		sideDir[2] = upDir[0] * tangentDir[1] - upDir[1] * tangentDir[0];

		// cross(tangent, side) (1,0,1)x(1,0,-1) -> (0,2,0)
		upDir[0] = tangentDir[1] * sideDir[2] - tangentDir[2] * sideDir[1];
		upDir[1] = tangentDir[2] * sideDir[0] - tangentDir[0] * sideDir[2];
		upDir[2] = tangentDir[0] * sideDir[1] - tangentDir[1] * sideDir[0];
		
		// A vertical tangent makes side zero length and this division produces NaN.
		float length = (float)Math.sqrt(sideDir[0]*sideDir[0] + sideDir[1]*sideDir[1] + sideDir[2]*sideDir[2]);
		sideDir[0] /= length;
		sideDir[1] /= length;
		sideDir[2] /= length;
		
		length = (float)Math.sqrt(tangentDir[0]*tangentDir[0] + tangentDir[1]*tangentDir[1] + tangentDir[2]*tangentDir[2]);
		tangentDir[0] /= length;
		tangentDir[1] /= length;
		tangentDir[2] /= length;
		
		length = (float)Math.sqrt(upDir[0]*upDir[0] + upDir[1]*upDir[1] + upDir[2]*upDir[2]);
		upDir[0] /= length;
		upDir[1] /= length;
		upDir[2] /= length;

		// The Y and Z rows are negated, flipping those axes between spline space and the matrix's
		// space.
		out.setMatrix(
			(int)(sideDir[0] * 4096), (int)(upDir[0] * 4096), (int)(tangentDir[0] * 4096), (int)sample[0],
			-(int)(sideDir[1] * 4096), -(int)(upDir[1] * 4096), -(int)(tangentDir[1] * 4096), -(int)sample[1],
			-(int)(sideDir[2] * 4096), -(int)(upDir[2] * 4096), -(int)(tangentDir[2] * 4096), -(int)sample[2]);

		return out;
	}

	/**
	 * Distance is normalized to 0..1, matching cumulativeLengths; with two points it is used
	 * directly as alpha.
	 */
	protected float []sampleAt(float distance)
	{
		if (pointCount < 2)
			return sample;
		else if (pointCount == 2)
			return hermiteSample(distance, 0);
		else
		{
			for (int i = 0; i < (pointCount - 1); i++)
			{
				// Finds the first segment whose cumulative end reaches the distance and remaps
				// distance to 0..1 inside it.
				if (cumulativeLengths[i] >= distance)
				{
					float alpha = (i == 0) ? distance / cumulativeLengths[0] : ((distance - cumulativeLengths[i-1]) / (cumulativeLengths[i] - cumulativeLengths[i-1]));
					return hermiteSample(alpha, i);
				}
			}
		}
		return sample;
	}

	/**
	 * Fills sample[0..2] with the position and sample[3..5] with the derivative at alpha on
	 * the given segment, or with its direction where the derivative is zero.
	 */
	protected float []hermiteSample(float alpha, int segment)
	{
		float alphaSquared = alpha * alpha;
		float alphaCubed = alpha * alphaSquared;

		float h1 = 2f * alphaCubed - 3f * alphaSquared + 1f;
		float h2 = alphaCubed - 2f * alphaSquared + alpha;
		float h3 = -2f * alphaCubed + 3f * alphaSquared;
		float h4 = alphaCubed - alphaSquared;
		sample[0] = h1 * positions[3*segment    ] + h2 * tangents[3*segment    ] + h3 * positions[3*(segment+1)    ] + h4 * tangents[3*(segment+1)    ];
		sample[1] = h1 * positions[3*segment + 1] + h2 * tangents[3*segment + 1] + h3 * positions[3*(segment+1) + 1] + h4 * tangents[3*(segment+1) + 1];
		sample[2] = h1 * positions[3*segment + 2] + h2 * tangents[3*segment + 2] + h3 * positions[3*(segment+1) + 2] + h4 * tangents[3*(segment+1) + 2];

		// Derivatives of the position basis functions above, giving the curve's tangent direction.
		h1 = 6f * alphaSquared - 6f * alpha;
		h2 = 3f * alphaSquared - 4f * alpha + 1f;
		h3 = -6f * alphaSquared + 6f * alpha;
		h4 = 3f * alphaSquared - 2f * alpha;

		sample[3] = h1 * positions[3*segment    ] + h2 * tangents[3*segment    ] + h3 * positions[3*(segment+1)    ] + h4 * tangents[3*(segment+1)    ];
		sample[4] = h1 * positions[3*segment + 1] + h2 * tangents[3*segment + 1] + h3 * positions[3*(segment+1) + 1] + h4 * tangents[3*(segment+1) + 1];
		sample[5] = h1 * positions[3*segment + 2] + h2 * tangents[3*segment + 2] + h3 * positions[3*(segment+1) + 2] + h4 * tangents[3*(segment+1) + 2];

		// A zero tangent at the path's start or end makes the derivative vanish there; the curve's
		// direction there is then 3 times the chord less the tangent at the segment's other end.
		if (sample[3] == 0 && sample[4] == 0 && sample[5] == 0)
		{
			int other = (alpha < 0.5f) ? 3*(segment+1) : 3*segment;
			sample[3] = 3f * (positions[3*(segment+1)    ] - positions[3*segment    ]) - tangents[other    ];
			sample[4] = 3f * (positions[3*(segment+1) + 1] - positions[3*segment + 1]) - tangents[other + 1];
			sample[5] = 3f * (positions[3*(segment+1) + 2] - positions[3*segment + 2]) - tangents[other + 2];
		}

		return sample;
	}

	/**
	 * Computes the arc length of each segment and the normalized cumulative lengths.
	 */
	protected void computeArcLengths(){
	        if (pointCount <= 1) {
	                totalLength = 0;
	                return;
	        }

	        // Compute the arc length of each segment.
	        totalLength = 0;
	        float previousLength;
	        float error;

	        for (int i = 0; i < (pointCount - 1); i++) {
	            int subdivision = 1;

	            previousLength = 0;
	            error = 1;

	            // Doubles the number of chord steps until the length changes by at most 0.1
	            // percent relative.
	            while (error > 0.001) {
	                // Compute step at which to subdivide the spline to
	                // determine the current approximation error.
	                float step = 1 / (float)subdivision;

	                // Step through all positions and calculate the arclength
	                // for each step in between the current positions.
	                previousPoint[0] = positions[3*i];
	                previousPoint[1] = positions[3*i + 1];
	                previousPoint[2] = positions[3*i + 2];

	                segmentLengths[i] = 0;

	                for (int j = 1; j <= subdivision; j++) {
	                        sample = hermiteSample(step * j, i);
	                        segmentLengths[i] += Math.sqrt(
	                                (sample[0] - previousPoint[0])*(sample[0] - previousPoint[0])+
	                                (sample[1] - previousPoint[1])*(sample[1] - previousPoint[1])+
	                                (sample[2] - previousPoint[2])*(sample[2] - previousPoint[2]));

	                        // Use the current subposition as the starting
	                        // orientation for the next measurement.
	                        previousPoint[0] = sample[0];
	                        previousPoint[1] = sample[1];
	                        previousPoint[2] = sample[2];
	                }

	                // Calculate the error between the old approximation
	                // and the higher-quality new one.
	                error = (segmentLengths[i] - previousLength) / segmentLengths[i];
	                previousLength = segmentLengths[i];
	                subdivision *= 2;
	            }

	            // Append the this segment length to
	            // the global arc length of the spline.
	            totalLength += segmentLengths[i];
	        }

	        // Segments of length 3 and 1 give total 4 and cumulative values 0.75 and 1.0.
	        for (int i = 0; i < (pointCount - 1); i++) {
	                // Store the accumulated length up to and including
	                // this position, normalized to 0.0-1.0 range.
	                if (i == 0) {
	                        cumulativeLengths[i] = segmentLengths[i] / totalLength;
	                } else {
	                        cumulativeLengths[i] = cumulativeLengths[i - 1] + segmentLengths[i] / totalLength;
	                }
	        }
	}

	/**
	 * Computes the tangents for all positions.
	 */
	protected void computeTangents()
	{
		// Call after all points are added and before computeArcLengths, which samples these
		// tangents.
		if (pointCount <= 1)
			return;
		
		tangents[0] = 0;
		tangents[1] = 0;
		tangents[2] = 0;
		tangents[3*(pointCount - 1)] = 0;
		tangents[3*(pointCount - 1) + 1] = 0;
		tangents[3*(pointCount - 1) + 2] = 0;

		// Calculate the hermite tangent for all inner points (first and
		// last entry are already set).
		for (int i = 1; i < pointCount - 1; i++)
		{
			// Half the difference of the neighbours, e.g. neighbours at x 0 and 4 give tangent 2.
			tangents[3*i] = 0.5f * (positions[3*(i + 1)] - positions[3*(i - 1)]);
			tangents[3*i + 1] = 0.5f * (positions[3*(i + 1) + 1] - positions[3*(i - 1) + 1]);
			tangents[3*i + 2] = 0.5f * (positions[3*(i + 1) + 2] - positions[3*(i - 1) + 2]);
		}
	}
}
