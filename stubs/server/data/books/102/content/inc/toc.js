<a href="story1.html"><h1>The Mill</h1><p>First story</p><div>1</div></a>
<a href="story2.html"><h1>The Bridge</h1><p>Second story</p><div>2</div></a>
