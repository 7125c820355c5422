/*
 * Drives an animated, script-generated mesh for a node that can sit in a linked tree of such
 * nodes; only a root node, whose parents field is empty, starts a daemon worker that asks a
 * MeshProvider to polygonize the subclass's CalcProvider at a time value. setFields must run
 * before initialize, since initialize and every event handler read the fields it stores. Field
 * changes make a root re-analyze through generateMesh, while a non-root node only sets refresh on
 * its own parents. The worker either caches frames in coarse-to-fine order or, once one mesh takes
 * under 100 ms, renders the current fraction on demand.
 */
import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.MeshProvider;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.PolygonizeException;
import edu.evvonia.sce.fx3d.TransformProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFBool;
import org.web3d.x3d.sai.SFFloat;
import org.web3d.x3d.sai.SFInt32;
import org.web3d.x3d.sai.SFTime;
import org.web3d.x3d.sai.X3DField;
import org.web3d.x3d.sai.X3DFieldEvent;
import org.web3d.x3d.sai.X3DFieldEventListener;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScriptImplementation;
import org.web3d.x3d.sai.X3DScriptNode;

abstract class AbstractFNode implements Runnable, X3DFieldEventListener,
		X3DScriptImplementation {
	private Browser browser;

	private MFNode parents;

	private MFNode shapes;

	private MeshProvider meshProvider;

	private CalcProvider calcProvider;

	private SFFloat setFraction;

	private SFTime pick;

	private SFInt32 frameField;

	private Thread workThread;

	/**
	 * Set by shutdown on the browser's thread and polled by the worker loop, hence volatile.
	 */
	private volatile boolean terminated = false;

	private float currentTime = 0f;

	/**
	 * Frame last exported through shapes; -1 forces the next time event to export again.
	 */
	private int previousPickedFrame = -1;

	private boolean request = false;

	/**
	 * Frame count read from the frames field; -1 until generateMesh runs, and zero or less means
	 * each set_fraction change is rendered on demand instead of cached.
	 */
	private int frames = -1;

	private int remaining = 0;

	private boolean compiled = false;

	private int currentPolygonizedFrame = -1;

	private int frameStep = 0;

	/**
	 * One flag per frame, set once that frame is polygonized; null when frames is zero or less.
	 */
	private boolean[] frameCached;

	/**
	 * Reused one-element array handed to shapes.setValue(1, ...).
	 */
	private X3DNode[] exportNodes = new X3DNode[1];

	private Map fields;

	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	public void initialize() {
		// Only the root of a linked tree runs a worker; linked children report changes upward
		// through refresh instead.
		if (parents.size() == 0) {
			workThread = new Thread(this);
			workThread.setDaemon(true);
			workThread.start();

			generateMesh();
		}
	}

	public void shutdown() {
		terminated = true;
	}

	public void eventsProcessed() {}

	protected abstract CalcProvider getCalcProvider(Browser browser, Map fields);

	protected abstract void setParents(X3DNode node, Map fields);

	public void setFields(X3DScriptNode node, Map fields) {
		parents = (MFNode) fields.get("parents");
		shapes = (MFNode) fields.get("shapes");
		setFraction = (SFFloat) fields.get("set_fraction");
		pick = (SFTime) fields.get("time");
		frameField = (SFInt32) fields.get("frames");
		meshProvider = new MeshProvider(browser);
		calcProvider = getCalcProvider(browser, new HashMap(fields));

		setParents(node, fields);

		// Every field except parents reports back here, so a change of any field, including
		// refresh set by a child, reaches readableFieldChanged.
		Iterator iter = fields.values().iterator();
		while (iter.hasNext()) {
			X3DField field = (X3DField) iter.next();
			if (field != parents) {
				field.addX3DEventListener(this);
			}
		}
	}

	public void readableFieldChanged(X3DFieldEvent evt) {
		Object source = evt.getSource();

		if (source == setFraction) {
			if (parents.size() == 0) {
				currentTime = setFraction.getValue();
				generateTime();
			}
		} else if (source == pick) {
			if (parents.size() != 0) {
				return;
			}

			synchronized (meshProvider) {
				int now;
				if (frames > 0) {
					// Rounds the fraction to the nearest frame, e.g. currentTime 0.5 with 5 frames
					// gives 0.5*4+0.5=2.5, truncated to 2.
					now = (int) (currentTime * (frames - 1) + 0.5);
				} else {
					now = 0;
				}

				if (previousPickedFrame == now) {
					return;
				}

				exportNodes[0] = calcProvider.getVRMLNode(now);

				// No node yet for this frame, so previousPickedFrame stays unchanged and a later
				// time event retries.
				if (exportNodes[0] == null) {
					return;
				}

				previousPickedFrame = now;
				shapes.setValue(1, exportNodes);
			}
		} else {
			if (parents.size() != 0) {
				for (int i = 0; i < parents.size(); i++) {
					((SFBool) parents.get1Value(i).getField("refresh"))
							.setValue(true);
				}

				return;
			}

			generateMesh();
		}
	}

	private void generateMesh() {
		// Holding calcProvider's lock keeps the worker from polygonizing while analysis and frame
		// state are reset.
		synchronized (calcProvider) {
			previousPickedFrame = -1;

			try {
				calcProvider.analyze();

				currentTime = 0f;
				request = true;
				compiled = true;

				frames = frameField.getValue();

				calcProvider.setFrames(frames);

				remaining = frames;
				currentPolygonizedFrame = 0;
				frameStep = frames - 1;
				frameCached = null;

				if (frames > 0) {
					frameCached = new boolean[frames];
				}
			} catch (ParseException e) {
				browser.println(e.toString());
				compiled = false;
				request = false;
			}
		}
	}

	private void generateTime() {
		request = true;
		previousPickedFrame = -1;
	}

	public void run() {
		while (!terminated) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}

			if (!compiled) {
				continue;
			}

			// Nothing to do: in on-demand mode wait for a request, in cached mode wait while no
			// frame remains uncached.
			if (!request && frames <= 0) {
				continue;
			} else if (remaining <= 0 && frames > 0) {
				continue;
			}

			request = false;

			synchronized (calcProvider) {
				int now;
				float time;

				if (frames <= 0) {
					now = 0;
					time = currentTime;
				} else {
					now = currentPolygonizedFrame;
					// Maps the frame to a time in [0,1], e.g. frame 2 of 5 gives 2/4=0.5; max
					// keeps the divisor at 1 when frames is 1.
					time = now * 1f / Math.max(frames - 1, 1);
				}

				long start = System.currentTimeMillis();

				if (calcProvider instanceof TransformProvider) {
					((TransformProvider) calcProvider).calcTransform(time);
				}
				
				try {
					meshProvider.generate(calcProvider, time);
				} catch (PolygonizeException e) {
					compiled = false;
					browser.println(e.toString());
					continue;
				}

				long period = System.currentTimeMillis() - start;

				// fast enough to compute on demand, so skip frame caching
				if (period < 100) {
					// Switching to on-demand mode stops caching, so later requests render
					// currentTime directly.
					frames = 0;
					remaining = 0;
				}

				synchronized (meshProvider) {
					calcProvider.clearShape(now);

					if (remaining > 0) {
						remaining--;
						frameCached[now] = true;
					}

					if (remaining <= 0) {
						continue;
					}

					// pick the next uncached frame, halving the step on each wrap-around
					currentPolygonizedFrame += frameStep;

					// With 5 frames the step starts at 4, giving the order 0, 4, 2, 1, 3: cached
					// frames are skipped, and running past the end restarts at 0 with half the
					// step.
					while (true) {
						if (currentPolygonizedFrame < frames
								&& frameCached[currentPolygonizedFrame]) {
							currentPolygonizedFrame += frameStep;
						} else if (currentPolygonizedFrame < frames) {
							break;
						} else {
							currentPolygonizedFrame = 0;
							frameStep /= 2;
						}
					}
				}
			}
		}
	}
}
