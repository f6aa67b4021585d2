package constraint;

/**
 * Tracks one orientation of widget: solver holds the resolved size, and leftAnchor and rightAnchor
 * hold the resolved start and end positions.
 */
public abstract class WidgetConstraint implements d_2 {
    public int state;
    protected r.e_2.b_2 dimensionBehaviour;
    g_2 solver = new g_2(this);
    public int resolvedOffset = 0;
    boolean resolved = false;
    public f_2 leftAnchor = new f_2(this);
    public f_2 rightAnchor = new f_2(this);
    protected ResolutionKind resolutionKind = ResolutionKind.NONE;
    k_2 guide;
    r.e_2 widget;

    public WidgetConstraint(r.e_2 widget) {
        this.widget = widget;
    }

    // Resolves the dimension from the available space, depending on the current state.
    private void applyResolution(int orientation, int value) {
        g_2 ownSolver;
        boolean bothMatchRatio = false;
        int mode = this.state;
        // State 0 takes the available space clamped to the limits. State 1 takes the smaller of
        // that space and the clamped solver.ˑ. State 2 scales the parent's resolved size. State 3
        // derives the size from the other orientation through the ratio.
        if (mode == 0) {
            this.solver.ʾ(clampToLimits(value, orientation));
        } else if (mode != 1) {
            if (mode != 2) {
                if (mode == 3) {
                    r.e_2 constraintWidget = this.widget;
                    WidgetConstraint widgetConstraint = constraintWidget.ʿ;
                    // If both orientations are ratio-driven, neither can feed the other, so state
                    // 3 sets nothing here.
                    if (widgetConstraint.dimensionBehaviour == r.e_2.b_2.MATCH_CONSTRAINT && widgetConstraint.state == 3) {
                        WidgetConstraint otherConstraint = constraintWidget.ˆ;
                        if (otherConstraint.dimensionBehaviour == r.e_2.b_2.MATCH_CONSTRAINT && otherConstraint.state == 3) {
                            bothMatchRatio = true;
                        }
                    }
                    if (!bothMatchRatio) {
                        // The size always comes from the other orientation: ˆ for orientation 0, ʿ
                        // otherwise.
                        if (orientation == 0) {
                            widgetConstraint = this.widget.ˆ;
                        }
                        // This runs only once the other orientation is resolved; until then the
                        // size stays unresolved.
                        if (widgetConstraint.solver.ˋ) {
                            float ratio = this.widget.ᵔ();
                            // Orientation 1 divides by the ratio and orientation 0 multiplies, and
                            // +0.5f rounds. E.g. other size 200 and ratio 1.5 give 133 for
                            // orientation 1 and 300 for orientation 0.
                            if (orientation == 1) {
                                ownSolver = this.solver;
                                value = (int) ((((float) widgetConstraint.solver.ˈ) / ratio) + 0.5f);
                            } else {
                                ownSolver = this.solver;
                                value = (int) ((((float) widgetConstraint.solver.ˈ) * ratio) + 0.5f);
                            }
                            ownSolver.ʾ(value);
                        }
                    }
                }
            } else {
                r.e_2 parent = this.widget.ʾʾ();
                // Without a parent, state 2 leaves the size unresolved.
                if (parent != null) {
                    WidgetConstraint parentConstraint = orientation == 0 ? parent.ʿ : parent.ˆ;
                    if (parentConstraint.solver.ˋ) {
                        r.e_2 constraintWidget = this.widget;
                        // E.g. parent size 400 and factor 0.25 give 100 before clamping.
                        int scaledValue = (int) ((((float) parentConstraint.solver.ˈ) * (orientation == 0 ? constraintWidget.ᐧ : constraintWidget.ᵔ)) + 0.5f);
                        this.solver.ʾ(clampToLimits(scaledValue, orientation));
                    }
                }
            }
        } else {
            this.solver.ʾ(Math.min(clampToLimits(this.solver.ˑ, orientation), value));
        }
    }

    /**
     * Records target in anchor.ˏ and anchor in target.ˎ, so the link is kept on both sides.
     */
    protected final void addTarget(f_2 anchor, f_2 target, int margin) {
        anchor.ˏ.add(target);
        anchor.ˆ = margin;
        target.ˎ.add(anchor);
    }

    /**
     * Like addTarget, but the anchor also records this.solver and targetSolver, targetSolver
     * records the anchor, and the margin goes to ˉ rather than ˆ.
     */
    protected final void addTargetWithSolver(f_2 anchor, f_2 target, int margin, g_2 targetSolver) {
        anchor.ˏ.add(target);
        anchor.ˏ.add(this.solver);
        anchor.ˉ = margin;
        anchor.ˊ = targetSolver;
        target.ˎ.add(anchor);
        targetSolver.ˎ.add(anchor);
    }

    /**
     * Orientation 0 uses the ـ and ٴ limits, any other the ᴵ and ᵎ limits. A maximum of 0 or less
     * sets no upper bound. E.g. max 100 and dimension 150 give 100.
     */
    protected final int clampToLimits(int dimension, int orientation) {
        int clamped;
        if (orientation == 0) {
            r.e_2 constraintWidget = this.widget;
            int maxDimension = constraintWidget.ٴ;
            clamped = Math.max(constraintWidget.ـ, dimension);
            if (maxDimension > 0) {
                clamped = Math.min(maxDimension, dimension);
            }
            if (clamped == dimension) {
                return dimension;
            }
        } else {
            r.e_2 constraintWidget = this.widget;
            int maxDimension = constraintWidget.ᵎ;
            clamped = Math.max(constraintWidget.ᴵ, dimension);
            if (maxDimension > 0) {
                clamped = Math.min(maxDimension, dimension);
            }
            if (clamped == dimension) {
                return dimension;
            }
        }
        dimension = clamped;
        return dimension;
    }

    /**
     * LEFT and RIGHT map to ʿ's anchors, TOP and BOTTOM to ˆ's, and BASELINE to ˆ.ˎ. Returns null
     * when the anchor is unconnected or for any other side.
     */
    protected final f_2 getAnchorTarget(r.d_2 anchor) {
        r.d_2 target = anchor.ʾ;
        if (target == null) {
            return null;
        }
        r.e_2 constraintWidget = target.ʼ;
        switch (target.ʽ) {
            case LEFT:
                return constraintWidget.ʿ.leftAnchor;
            case TOP:
                return constraintWidget.ˆ.leftAnchor;
            case BASELINE:
                return constraintWidget.ˆ.ˎ;
            case RIGHT:
                return constraintWidget.ʿ.rightAnchor;
            case BOTTOM:
                return constraintWidget.ˆ.rightAnchor;
            default:
                return null;
        }
    }

    /**
     * Unlike getAnchorTarget, this picks the constraint by orientation rather than by side, and
     * BASELINE yields null.
     */
    protected final f_2 getTargetAnchor(r.d_2 anchor, int orientation) {
        r.d_2 target = anchor.ʾ;
        if (target == null) {
            return null;
        }
        r.e_2 constraintWidget = target.ʼ;
        WidgetConstraint widgetConstraint = orientation == 0 ? constraintWidget.ʿ : constraintWidget.ˆ;
        switch (target.ʽ) {
            case LEFT:
            case TOP:
                return widgetConstraint.leftAnchor;
            case RIGHT:
            case BOTTOM:
                return widgetConstraint.rightAnchor;
            default:
                return null;
        }
    }

    /**
     * Returns 0 while unresolved, which cannot be told apart from a resolved size of 0.
     */
    public long getResolvedValue() {
        g_2 node = this.solver;
        if (node.ˋ) {
            return (long) node.ˈ;
        }
        return 0;
    }

    /**
     * Both anchors must be connected, since start and end are dereferenced without a null check.
     */
    protected void resolveCentered(d_2 widgetRun, r.d_2 topAnchor, r.d_2 bottomAnchor, int orientation) {
        f_2 start = getAnchorTarget(topAnchor);
        f_2 end = getAnchorTarget(bottomAnchor);
        if (start.ˋ && end.ˋ) {
            int startPos = start.ˈ + topAnchor.ʽ();
            int endPos = end.ˈ - bottomAnchor.ʽ();
            int distance = endPos - startPos;
            // A match-constraint size is resolved from the space between the targets first, so the
            // centring below can use it.
            if (!this.solver.ˋ && this.dimensionBehaviour == r.e_2.b_2.MATCH_CONSTRAINT) {
                applyResolution(orientation, distance);
            }
            if (this.solver.ˋ) {
                // The size fills the space exactly, so no bias applies.
                if (this.solver.ˈ == distance) {
                    this.leftAnchor.ʾ(startPos);
                    this.rightAnchor.ʾ(endPos);
                    return;
                }
                float bias = orientation == 0 ? this.widget.ﹳ() : this.widget.ˈˈ();
                // When both sides tie to the same anchor, margins are dropped and the bias is
                // forced to 0.5.
                if (start == end) {
                    startPos = start.ˈ;
                    endPos = end.ˈ;
                    bias = 0.5f;
                }
                // The slack times the bias offsets the start. E.g. start 0, end 100, size 40, bias
                // 0.5 give start 30 and end 70.
                int newStart = (int) (((float) startPos) + 0.5f + ((float) (((endPos - startPos) - this.solver.ˈ) * bias)));
                this.leftAnchor.ʾ(newStart);
                this.rightAnchor.ʾ(this.leftAnchor.ˈ + this.solver.ˈ);
            }
        }
    }

    @Override
    public abstract void ʻ(d_2 dependency);

    abstract void reset();

    abstract void resolve();

    abstract void applyConstraints();

    public boolean isResolved() {
        return this.resolved;
    }

    abstract boolean isDependent();

    protected void onAdd(d_2 widgetRun) {
    }

    protected void onRemove(d_2 widgetRun) {
    }

    enum ResolutionKind {
        NONE,
        START,
        END,
        CENTER
    }
}
