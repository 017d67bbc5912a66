/*
 * Finishes a fragment's exit animation: when it ends, the fragment's view is released and the
 * manager moves the fragment to its recorded lifecycle state.
 */
package unnamed;

import android.view.animation.Animation;

public final class AnimationEndListener implements Animation.AnimationListener {
    public final FragmentManagerImpl owner;
    public final ProjectListFragment state;

    public AnimationEndListener(FragmentManagerImpl o, ProjectListFragment s){
		this.owner = o;
		this.state = s;
    }
	
	@Override
	public final void onAnimationEnd(Animation e) {
		ProjectListFragment fragment = this.state;
		
		// The null check makes the state move happen once, even if the end is reported again.
		if (fragment.contentView != null) {
            fragment.contentView = null;
            owner.moveToState(fragment, fragment.lifecycleState, 0, 0, false);
        }
	}

	@Override
	public void onAnimationRepeat(Animation p1) {
	}

	@Override
	public void onAnimationStart(Animation p1) {
	}
	
}
