/*
 * A scope that defers most work to its parent, or to Scopes.ROOT when the parent is null, while
 * keeping a context of its own. State, id, the read-only flag, initialisation and recorded entries
 * all come from that effective parent, and activating or deactivating a child is unsupported. Its
 * context is fixed at construction by merging the given context with the parent's, or with the
 * root's. Child scopes merge again on top of it.
 */
package tennis.core;

public final class ScopedContext extends Scope {
   public final Scope parent;
   /**
    * When false, createChild builds the child under the parent with no context and then applies
    * the merged one to it.
    */
   public final boolean inheritContext;
   /**
    * When true, disposing this scope also disposes the parent, if there is one.
    */
   public final boolean propagateCancel;
   public final ScopeContext context;

   public final Scope getEffectiveParent() {
      Scope parent = this.parent;
      return parent == null ? Scopes.ROOT : parent;
   }

   @Override
   public final void dispose() {
      
      disposed = true;
      if (this.propagateCancel) {
         Scope parent = this.parent;
         if (parent != null) {
            parent.dispose();
         }
      }

   }

   @Override
   public final ScopeState getState() {
      return this.getEffectiveParent().getState();
   }

   @Override
   public final ScopeContext getContext() {
      return this.context;
   }

   @Override
   public final boolean isReadOnly() {
      return this.getEffectiveParent().isReadOnly();
   }

   @Override
   public final long getId() {
      return this.getEffectiveParent().getId();
   }

   @Override
   public final ScopeContext getSecondaryContext() {
      return null;
   }

   @Override
   public final void activateChild() {
      Errors.unsupported();
      throw null;
   }

   @Override
   public final void deactivateChild() {
      Errors.unsupported();
      throw null;
   }

   @Override
   public final void notifyInitialized() {
      this.getEffectiveParent().notifyInitialized();
   }

   @Override
   public final void record(ScopeEntry entry) {
      
      this.getEffectiveParent().record(entry);
   }

   @Override
   public final Scope createChild(ScopeContext context) {
      
      // The caller's context is always merged over this scope's own, whichever way the child is
      // then built.
      ScopeContext merged = Scopes.mergeContexts(context, this.context, true);
      if (!this.inheritContext) {
         return Scopes.withContext(this.getEffectiveParent().createChild(null), merged, true);
      }
      return this.getEffectiveParent().createChild(merged);
   }

   public ScopedContext(Scope parent, ScopeContext context, boolean inheritContext, boolean propagateCancel) {
      // reading Scopes.lock first makes sure Scopes is initialised before the base constructor runs
      ScopeLock lock = Scopes.lock;
      super(0L, ScopeState.EMPTY);
      
      this.parent = parent;
      this.inheritContext = inheritContext;
      this.propagateCancel = propagateCancel;
      ScopeContext parentContext;
      // A null parent, or a parent whose context is null, falls back to the root scope's context.
      if (parent == null || (parentContext = parent.getContext()) == null) {
         parentContext = Scopes.ROOT.context;
      }

      this.context = Scopes.mergeContexts(context, parentContext, inheritContext);
      ScopeHooks.afterCreate();
   }
}
