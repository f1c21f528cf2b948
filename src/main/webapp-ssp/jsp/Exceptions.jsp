<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<h3>The request could not be completed.</h3>
<p>An unexpected error occurred. Please try again, and contact the administrator if it recurs.</p>
</body>
</html>
