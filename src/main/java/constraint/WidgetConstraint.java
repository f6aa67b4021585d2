// Kept in the package of the library's WidgetRun, whose package-private members it uses.
package androidx.constraintlayout.core.widgets.analyzer;

import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

/**
 * Tracks one orientation of widget: dimension holds the resolved size, and start and end
 * hold the resolved start and end positions.
 */
public abstract class WidgetConstraint extends WidgetRun {
    /**
     * Passes the widget to WidgetRun and also stores it in this.widget, which applyResolution,
     * clampToLimits and resolveCentered read.
     */
    public WidgetConstraint(ConstraintWidget widget) {
        super(widget);
        this.widget = widget;
    }

    // Resolves the dimension from the available space, depending on the current state.
    private void applyResolution(int orientation, int value) {
        DimensionDependency ownSolver;
        boolean bothMatchRatio = false;
        // Any matchConstraintsType other than 0 to 3 falls through every branch and leaves
        // dimension unresolved.
        int mode = this.matchConstraintsType;
        // State 0 takes the available space clamped to the limits. State 1 takes the smaller of
        // that space and the clamped dimension.wrapValue. State 2 scales the parent's resolved size. State 3
        // derives the size from the other orientation through the ratio.
        if (mode == 0) {
            this.dimension.resolve(clampToLimits(value, orientation));
        } else if (mode != 1) {
            if (mode != 2) {
                if (mode == 3) {
                    // For state 3, when both horizontalRun and verticalRun are MATCH_CONSTRAINT
                    // with type 3, neither size can be derived from the other, so bothMatchRatio
                    // skips resolution.
                    ConstraintWidget constraintWidget = this.widget;
                    WidgetRun widgetConstraint = constraintWidget.horizontalRun;
                    if (widgetConstraint.dimensionBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widgetConstraint.matchConstraintsType == 3) {
                        WidgetRun otherConstraint = constraintWidget.verticalRun;
                        if (otherConstraint.dimensionBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && otherConstraint.matchConstraintsType == 3) {
                            bothMatchRatio = true;
                        }
                    }
                    if (!bothMatchRatio) {
                        // The size always comes from the other orientation: verticalRun for orientation 0, horizontalRun
                        // otherwise.
                        if (orientation == 0) {
                            widgetConstraint = this.widget.verticalRun;
                        }
                        // Resolves only once the other orientation's dimension is resolved;
                        // otherwise dimension stays unresolved.
                        if (widgetConstraint.dimension.resolved) {
                            float ratio = this.widget.getDimensionRatio();
                            // Height divides the other size by the ratio and width multiplies it,
                            // and adding 0.5 before the int cast rounds non-negative results to
                            // nearest: width 100 with ratio 1.5 gives height 67, height 100 gives
                            // width 150.
                            if (orientation == 1) {
                                ownSolver = this.dimension;
                                value = (int) ((((float) widgetConstraint.dimension.value) / ratio) + 0.5f);
                            } else {
                                ownSolver = this.dimension;
                                value = (int) ((((float) widgetConstraint.dimension.value) * ratio) + 0.5f);
                            }
                            ownSolver.resolve(value);
                        }
                    }
                }
            } else {
                // Without a parent, or before the parent's size in this orientation is resolved,
                // state 2 leaves dimension unresolved.
                ConstraintWidget parent = this.widget.getParent();
                if (parent != null) {
                    WidgetRun parentConstraint = orientation == 0 ? parent.horizontalRun : parent.verticalRun;
                    if (parentConstraint.dimension.resolved) {
                        ConstraintWidget constraintWidget = this.widget;
                        // Example: a parent width of 400 with mMatchConstraintPercentWidth 0.25
                        // gives 100.5, cast to 100, then clamped.
                        int scaledValue = (int) ((((float) parentConstraint.dimension.value) * (orientation == 0 ? constraintWidget.mMatchConstraintPercentWidth : constraintWidget.mMatchConstraintPercentHeight)) + 0.5f);
                        this.dimension.resolve(clampToLimits(scaledValue, orientation));
                    }
                }
            }
        } else {
            // Only wrapValue is clamped; the available value is not, so with wrapValue 80 an
            // available 120 gives 80 but an available 50 gives 50 even below the minimum.
            this.dimension.resolve(Math.min(clampToLimits(this.dimension.wrapValue, orientation), value));
        }
    }

    /**
     * Like addTarget, but the anchor also records this.dimension and targetSolver, targetSolver
     * records the anchor, and the margin goes to marginFactor rather than margin.
     */
    protected final void addTargetWithSolver(DependencyNode anchor, DependencyNode target, int margin, DimensionDependency targetSolver) {
        anchor.targets.add(target);
        anchor.targets.add(this.dimension);
        // The margin is stored only as marginFactor and marginDependency is pointed at
        // targetSolver, so the anchor's offset is tied to that solver rather than fixed.
        anchor.marginFactor = margin;
        anchor.marginDependency = targetSolver;
        target.dependencies.add(anchor);
        targetSolver.dependencies.add(anchor);
    }

    /**
     * Orientation 0 uses the width limits, any other the height limits. A maximum of 0 or less
     * sets no upper bound. E.g. max 100 and dimension 150 give 100.
     */
    protected final int clampToLimits(int dimension, int orientation) {
        int clamped;
        if (orientation == 0) {
            ConstraintWidget constraintWidget = this.widget;
            int maxDimension = constraintWidget.mMatchConstraintMaxWidth;
            // The minimum is applied before the maximum, so when both are set and the minimum
            // exceeds the maximum the maximum wins: min 50, max 40 and dimension 10 give 40.
            clamped = Math.max(constraintWidget.mMatchConstraintMinWidth, dimension);
            if (maxDimension > 0) {
                clamped = Math.min(maxDimension, clamped);
            }
            if (clamped == dimension) {
                return dimension;
            }
        } else {
            ConstraintWidget constraintWidget = this.widget;
            int maxDimension = constraintWidget.mMatchConstraintMaxHeight;
            clamped = Math.max(constraintWidget.mMatchConstraintMinHeight, dimension);
            if (maxDimension > 0) {
                clamped = Math.min(maxDimension, clamped);
            }
            if (clamped == dimension) {
                return dimension;
            }
        }
        dimension = clamped;
        return dimension;
    }

    /**
     * LEFT and RIGHT map to horizontalRun's nodes, TOP and BOTTOM to verticalRun's, and BASELINE to
     * verticalRun.baseline. Returns null
     * when the anchor is unconnected or for any other side.
     */
    protected final DependencyNode getAnchorTarget(ConstraintAnchor anchor) {
        ConstraintAnchor target = anchor.mTarget;
        if (target == null) {
            return null;
        }
        // The returned nodes belong to the widget that owns the target anchor, not to this widget.
        ConstraintWidget constraintWidget = target.mOwner;
        switch (target.mType) {
            case LEFT:
                return constraintWidget.horizontalRun.start;
            case TOP:
                return constraintWidget.verticalRun.start;
            case BASELINE:
                return constraintWidget.verticalRun.baseline;
            case RIGHT:
                return constraintWidget.horizontalRun.end;
            case BOTTOM:
                return constraintWidget.verticalRun.end;
            default:
                return null;
        }
    }

    /**
     * Unlike getAnchorTarget, the run is chosen by the orientation argument, then LEFT or TOP map
     * to its start and RIGHT or BOTTOM to its end; BASELINE, any other side or an unconnected
     * anchor gives null.
     */
    protected final DependencyNode getTargetAnchor(ConstraintAnchor anchor, int orientation) {
        ConstraintAnchor target = anchor.mTarget;
        if (target == null) {
            return null;
        }
        ConstraintWidget constraintWidget = target.mOwner;
        WidgetRun widgetConstraint = orientation == 0 ? constraintWidget.horizontalRun : constraintWidget.verticalRun;
        switch (target.mType) {
            case LEFT:
            case TOP:
                return widgetConstraint.start;
            case RIGHT:
            case BOTTOM:
                return widgetConstraint.end;
            default:
                return null;
        }
    }

    public long getResolvedValue() {
        DimensionDependency node = this.dimension;
        // Returns 0 both while unresolved and for a resolved size of 0.
        if (node.resolved) {
            return (long) node.value;
        }
        return 0;
    }

    protected void resolveCentered(Dependency widgetRun, ConstraintAnchor topAnchor, ConstraintAnchor bottomAnchor, int orientation) {
        // Both anchors must target LEFT, TOP, RIGHT, BOTTOM or BASELINE: otherwise getAnchorTarget
        // returns null and reading resolved throws NullPointerException.
        DependencyNode start = getAnchorTarget(topAnchor);
        DependencyNode end = getAnchorTarget(bottomAnchor);
        // Nothing is placed until both target nodes have resolved positions.
        if (start.resolved && end.resolved) {
            int startPos = start.value + topAnchor.getMargin();
            int endPos = end.value - bottomAnchor.getMargin();
            // Example: target positions 0 and 200 with margins 10 and 10 give startPos 10, endPos
            // 190 and distance 180.
            int distance = endPos - startPos;
            // Only a MATCH_CONSTRAINT run sizes itself from the space; for other behaviours
            // dimension must already be resolved for placement to happen.
            if (!this.dimension.resolved && this.dimensionBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                applyResolution(orientation, distance);
            }
            if (this.dimension.resolved) {
                // An exact fit pins the edges to the margin positions and skips bias.
                if (this.dimension.value == distance) {
                    this.start.resolve(startPos);
                    this.end.resolve(endPos);
                    return;
                }
                float bias = orientation == 0 ? this.widget.getHorizontalBiasPercent() : this.widget.getVerticalBiasPercent();
                // When both anchors target the same node, margins are dropped and bias is forced
                // to 0.5, centring on that node: node at 100 with size 40 gives start 80 and end
                // 120.
                if (start == end) {
                    startPos = start.value;
                    endPos = end.value;
                    bias = 0.5f;
                }
                // The slack is split by bias: startPos 10, endPos 190, size 100 and bias 0.3 give
                // 10.5 + 24 = 34.5, so start 34 and end 134; a size larger than the space gives
                // negative slack and the run overhangs both margins.
                int newStart = (int) (((float) startPos) + 0.5f + ((float) (((endPos - startPos) - this.dimension.value) * bias)));
                this.start.resolve(newStart);
                // End is derived from the rounded start, so the size is kept exactly.
                this.end.resolve(this.start.value + this.dimension.value);
            }
        }
    }

    @Override
    public abstract void update(Dependency dependency);

    abstract void reset();

    abstract void resolve();

    abstract void applyConstraints();

    /**
     * Reports the resolved flag inherited from WidgetRun, which this class never assigns.
     */
    public boolean isResolved() {
        return this.resolved;
    }

    abstract boolean isDependent();

    /**
     * Empty hooks; subclasses may override either one.
     */
    protected void onAdd(Dependency widgetRun) {
    }

    protected void onRemove(Dependency widgetRun) {
    }

    enum ResolutionKind {
        NONE,
        START,
        END,
        CENTER
    }
}
