/*
 * Indexes items by their point over a fixed rectangle. Items live only in leaves: insertAt walks
 * down by comparing a point with each node's midpoints, and a leaf holding more than
 * LEAF_THRESHOLD items splits into four quadrants and reinserts them, unless it is at MAX_DEPTH.
 * query visits only nodes whose bounds intersect the search box.
 */
package geo.spatial;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuadTree<T extends QuadTree.Boundable> {
   // Al massimo 50 elementi per quadrante prima di splittare più in profondità.
   private final static int MAX_DEPTH=40, LEAF_THRESHOLD=50;

   // Elemento inseribile nel quadTree tramite la sua posizione.
   public interface Boundable {
      /**
       * The point is read again on split and on query, so an item whose point changes after insert
       * stays in the leaf it was first put in.
       */
      public Point getBounds();
   }

   /** Costruisco un searchtree partendo da un bounding box */
   public QuadTree(double minX, double maxX, double minY, double maxY) {
      this(new Bounds(minX,maxX,minY,maxY));
   }

   /** Costruisco un quadTree partendo da un bounding box ad un livello di profondità specificato. */
   private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
      this(new Bounds(minX,maxX,minY,maxY), depth);
   }

   public QuadTree(Bounds r) {
      this(r, 0);
   }

   /**
    * depth is 0 for the root and grows by 1 at each split, and is checked against MAX_DEPTH.
    */
   private QuadTree(Bounds bounds, int depth) {
      this.bounds=bounds;
      this.depth=depth;
   }

   private final int depth;
   private List<T> items;
   private List<QuadTree<T>> children=null;
   private final Bounds bounds;

   private void insertAt(double x, double y, T item) {
      if (children!=null) { // sto in un nodo con dei figli
         final Bounds rect=bounds;
         int index=0;
         // A point on a midline goes to the higher side: x equal to midX picks index 1 or 3,
         // matching the child order built in split.
         if (y<rect.midY)
            index=x<rect.midX?0:1;
         else
            index=x<rect.midX?2:3;
         (children.get(index)).insertAt(x, y, item);
      } else {
         if (items==null)
            items=new ArrayList<T>();
         items.add(item);
         // Many items at one identical point keep splitting down to MAX_DEPTH, where that leaf
         // then grows past the threshold.
         if (items.size()>LEAF_THRESHOLD && depth<MAX_DEPTH) {
            split();
         }
      }
   }

   private void collectIn(Bounds r, Collection <T> items) {
      if (!bounds.intersects(r))
         return;
      if (children!=null) {
         for (QuadTree<T> child:children)
            child.collectIn(r, items);
      } else if (this.items!=null) {
         // A leaf lying wholly inside the query box adds all its items without testing each point.
         if (r.contains(bounds))
            items.addAll(this.items);
         else {
            for (T i:this.items) {
               if (r.contains(i.getBounds()))
                  items.add(i);
            }
         }
      }
   }

   private void split() {
      children=new ArrayList<QuadTree<T>>(4);
      children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth+1));
      children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth+1));
      children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth+1));
      children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth+1));
      // items is nulled before reinserting so that insertAt, now seeing children, routes every
      // item down instead of appending it here.
      final List<T> itemsToInsert=items;
      items=null;
      for (T item:itemsToInsert) {
         final Point l=item.getBounds();
         insertAt(l.x, l.y, item);
      }
   }

   /** Inserisco un elemento nessTree */
   public void insert(T item) {
      final Point l=  item.getBounds();
      // An item whose point lies outside the root bounds is not inserted, and no error is raised.
      if (bounds.contains(l.x, l.y))
         insertAt(l.x, l.y, item);
   }

   public void clear() {
      // Drops all children; only the root keeps its item list, emptied.
      children=null;
      if (items!=null)
         items.clear();
   }

   public Collection<T> query(Bounds query) {
      final ArrayList<T> res=new ArrayList<T>();
      collectIn(query, res);
      return res;
   }
}
